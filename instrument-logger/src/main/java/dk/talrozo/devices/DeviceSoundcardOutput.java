/*
 * Generates a continuous sine, ramp or square tone on a sound card through Java Sound, and drives
 * it with text commands as if it were an instrument. DeviceSoundcardOutput registers two logged
 * values, frequency and volume, and creates a VirtualComm whose write() parses commands, updates
 * the shared settings and queues replies. A daemon Player thread keeps a SourceDataLine fed by
 * looping a buffer that holds whole periods. Each settings change calls playSample, which either
 * queues a new buffer or closes the line so the thread reopens it in the new format. Sweeps
 * advance because a 100 ms Swing timer, or VALUES? polling while logging, recomputes the frequency
 * from elapsed time.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.VirtualInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.Timer;

public class DeviceSoundcardOutput extends DeviceInterface {


	/**
	 * Sent as the *IDN? reply and also returned by name() and getDeviceId().
	 */
	private final static String idName = "HKJ,Soundcard output,";

	private final static String longName = "Soundcard output";
	private final static String handleName = "SO";
	/**
	 * Formats every numeric reply with the English locale, no grouping and at most five decimals,
	 * so the decimal separator is always a dot.
	 */
	private NumberFormat nf;

	/**
	 * In-process interface with no physical port: write() handles each command and adds any reply
	 * to the inherited message list, and the Swing timer calls actionPerformed.
	 */
	private class VirtualComm extends VirtualInterface implements ActionListener{
		/**
		 * Millisecond reference for sweep timing; set by open, resetTime and the start of a single
		 * sweep.
		 */
		private long startTimeStamp = 0;
		private int[] SupportedSampleRates = new int[]{16000, 32000, 44100, 48000, 96000, 192000};
		private int[] SupportedBitSizes = new int[]{8, 16, 24, 32};
		/**
		 * Stays null when no mixer offers a usable source format.
		 */
		private Mixer.Info selectedMixer = null;
		private List <Mixer.Info> mixerList = new ArrayList<>();
		private int selectedBits = 16;
		private int selectedSampleRate = 44100;
		private double frequency = 1000;
		private double currentFrequency = 1000;
		private double sweepStart = 20;
		private double sweepEnd = 20000;
		private double sweepTime = 30;
		private boolean sweepMode = false;
		/**
		 * In degrees; it offsets only the right channel, and only in Stereo.
		 */
		private double phase = 180;
		private OutputPort outputPort = OutputPort.Mono;
		private Waveform waveform = Waveform.Sine;
		private Player player = null;
		private boolean on = false;
		/**
		 * Set by close; the Player loop exits once it sees this.
		 */
		private boolean done = false;
		/**
		 * Single-sweep state: None means a fixed tone or a repeating sweep, chosen by sweepMode.
		 */
		private SingleSweep singleSweep = SingleSweep.None;
		private Timer timer = null;

		/**
		 * Keeps only mixers that getAudioFormat finds at least one signed PCM format for, and
		 * selects the first as the default. It then starts the 100 ms timer and the player thread,
		 * which opens a line only after ON.
		 */
		VirtualComm() {
			for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
				if (getAudioFormat(mixerInfo).size() >= 1) {
					mixerList.add(mixerInfo);
				}
			}
			if (mixerList.size() > 0) {
				selectedMixer = mixerList.get(0);
			}
			timer = new Timer (100, this);
			timer.start();
			player = new Player();
		}
		
		/**
		 * Left and Right still use two channels; the unused channel is written as zeros.
		 */
		private int channels() {
			return outputPort.equals(OutputPort.Mono) ? 1 : 2;
		}
		
		@Override
		public String getName(){
			return "Virtual";
		}

		@Override
		public void open(){
			super.open();
			resetTime();
		}
		
		

		@Override
		public void close() {
			// The Player thread notices done on its next loop and closes its line itself.
			done  = true;
			timer.stop();
			timer = null;
		}

		/**
		 * Parses the three values, clamps them and switches to a repeating sweep, which cancels
		 * any single sweep.
		 */
		private void setSweep(String start, String end, String time) {
			sweepStart = StringUtil.parseDoubleEE(start);
			sweepEnd = StringUtil.parseDoubleEE(end);
			sweepTime = StringUtil.parseDoubleEE(time);
			checkFrequencies();
			sweepMode = true;
			singleSweep = SingleSweep.None;
			player.playSample();
		}

		private String getSweep() {
			return Double.toString(sweepStart) + " " + Double.toString(sweepEnd) + " " + Double.toString(sweepTime);
		}
		/**
		 * Clamps all frequencies to 20 Hz up to half the sample rate. For example, at 44100 a
		 * request of 30000 becomes 22050.
		 */
		private void checkFrequencies() {
			int max = selectedSampleRate / 2;
			int min = 20;
			
			if (sweepStart > max) sweepStart = max;
			if (sweepEnd > max) sweepEnd = max;
			if (frequency > max) frequency = max;

			if (sweepStart < min) sweepStart = min;
			if (sweepEnd < min) sweepEnd = min;
			if (frequency < min) frequency = min;
		}

		// Builds a buffer holding a whole number of periods so it can be looped seamlessly
		private byte[] generateSample(double freq) {
			int steps = (int)freq / 10;
			int samples = (int)(steps * selectedSampleRate / freq);
			double delta = 2.0 * Math.PI * steps / samples;
			// Converts the phase from degrees to radians.
			double deltaPhase = phase * Math.PI / 180.0;
			byte[] data = new byte[samples * (selectedBits / 8) * channels()];
			int j = 0;

			for (int i = 0; i < samples; i++) {
				double left = 0;
				double right = 0;

				switch (waveform) {
				case Sine:
					// Cosine, so the buffer starts at the positive peak.
					left = Math.cos(i * delta);
					if (outputPort.equals(OutputPort.Stereo) && deltaPhase != 0) {
						right = Math.cos(i * delta + deltaPhase);
					} else {
						right = left;
					}
					break;
				// Maps the angle in [0,2π) to a value that rises linearly from 0 to 1 and falls
				// back, then scales it to -1..1. For example, angle π/2 gives 0.5, which becomes
				// 0.
				case Ramp:
					double m1 = Math.PI;
					double m2 = 2.0 * Math.PI;
					// IEEEremainder returns a value in -π..π, so negative results are shifted up
					// by 2π.
					double m = Math.IEEEremainder(i * delta, m2);
					if (m < 0) {
						m += m2;
					} 
					if (m < m1) {
						left = m / m1;
					} else {
						left = (m2 - m) / m1;
					}
					left = (left - 0.5) * 2.0;
					
					if (outputPort.equals(OutputPort.Stereo) && deltaPhase != 0) {
						m = Math.IEEEremainder(i * delta + deltaPhase, m2);
						if (m < 0) {
							m += m2;
						} 
						if (m < m1) {
							right = m / m1;
						} else {
							right = (m2 - m) / m1;
						}
						right = (right - 0.5) * 2.0;
					} else {
						right = left ;
					} 

					break;
				case Square:
					// +1 for the first half period and -1 for the second.
					m = Math.IEEEremainder(i * delta, 2.0 * Math.PI);
					if (m < 0) {
						m += 2.0 * Math.PI;
					} 
					left = (m < Math.PI ? 1 : -1);

					if (outputPort.equals(OutputPort.Stereo) && deltaPhase != 0.0) {
						m = Math.IEEEremainder(m +  deltaPhase, 2.0 * Math.PI);
						if (m < 0) {
							m += 2.0 * Math.PI;
						} 
						right = (m < Math.PI ? 1 : -1);
					} else {
						right = left ;
					}
					break;
				}

				// Scales to the full-scale signed value for the sample size and writes the most
				// significant byte first. For example, 16-bit left=0.5 gives 16383, written as
				// 0x3F then 0xFF.
				switch (selectedBits) {
				case 8: 
					{
						// 8-bit samples take one byte each, so byte order does not matter.
						byte mono = (byte)(left * 127);
						switch (outputPort) {
						case Mono:
							data[j++] = mono;
							break;
						case Left:
							data[j++] = mono;
							data[j++] = 0;
							break;
						case Right:
							data[j++] = 0;
							data[j++] = mono;
							break;
						case Stereo:
							data[j++] = mono;
							mono = (byte)(right * 127);
							data[j++] = mono;
							break;
						}
						break;
					}
				case 16: 
					{
						int mono = (int)(left * 32767);
						switch (outputPort) {
						case Mono:
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						case Left:
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							data[j++] = 0;
							data[j++] = 0;
							break;
						case Right:
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						case Stereo:
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							mono =  (int)(right * 32767);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						}
						break;
					}
				case 24: 
					{
						long mono =  (long)(left * 8388607);
						switch (outputPort) {
						case Mono:
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						case Left:
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = 0;
							break;
						case Right:
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						case Stereo:
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							mono =  (long)(right * 8388607);
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						}
						break;
					}
				case 32: 
					{
						long mono =  (long)(left * 2147483647);
						switch (outputPort) {
						case Mono:
							data[j++] = (byte)(mono >> 24);
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						case Left:
							data[j++] = (byte)(mono >> 24);
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = 0;
							break;
						case Right:
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = 0;
							data[j++] = (byte)(mono >> 24);
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						case Stereo:
							data[j++] = (byte)(mono >> 24);
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							mono =  (long)(right * 2147483647);
							data[j++] = (byte)(mono >> 24);
							data[j++] = (byte)(mono >> 16);
							data[j++] = (byte)(mono >> 8);
							data[j++] = (byte)(mono);
							break;
						}
						break;
					}
				}
			}
			return data;
		}

		/**
		 * An interrupt only ends the wait early; it is not passed on.
		 */
		private void sleep100() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) { //NOSONAR
			}
		}


		/**
		 * Exponential sweep: f = start·(end/start)^(dt/(1000·sweepTime)), with dt in ms. For 20 to
		 * 20000 Hz over 30 s, dt=15000 gives 20·1000^0.5, about 632 Hz. A repeating sweep wraps dt
		 * modulo the sweep length.
		 */
		private void calculateFrequency() {
			long dt;
			switch (singleSweep) {
			case None:
				if (sweepMode) {
					dt = System.currentTimeMillis() - startTimeStamp;
					dt = (long)(sweepTime * 1000) != 0 ? dt % (long)(sweepTime * 1000) : 0; // NOSONAR
					currentFrequency = sweepStart * Math.pow((Math.pow(sweepEnd / sweepStart, 0.001 / sweepTime)), dt); 
				} else  {
					currentFrequency = frequency;
				}
				break;
			// Holds the start frequency until logging begins, then starts timing the single sweep.
			case Waiting:
				sweepMode = false;
				currentFrequency = sweepStart;
				// Wait for logging to start
				if (InterfaceThreads.isLogging()) {
					singleSweep = SingleSweep.Sweeping;
					startTimeStamp = System.currentTimeMillis();
				}
				break;
			// Runs once; after sweepTime it holds the end frequency and moves to Done.
			case Sweeping:
				dt = System.currentTimeMillis() - startTimeStamp;
				if (dt / 1000.0 <= sweepTime) {
					dt = (long)(sweepTime * 1000) != 0 ? dt % (long)(sweepTime * 1000) : 0; // NOSONAR
					currentFrequency = sweepStart * Math.pow((Math.pow(sweepEnd / sweepStart, 0.001 / sweepTime)), dt);
				} else {
					currentFrequency = sweepEnd;
					singleSweep = SingleSweep.Done;
				}
				break;
			case Done:
				sweepMode = false;
				currentFrequency = sweepEnd;
				break;
			}
		}

		/**
		 * Mixer names in double quotes, separated by spaces.
		 */
		public String getAudioDeviceList() {
			StringBuilder sb = new StringBuilder();
			for (Mixer.Info mixerInfo : mixerList) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append("\"");
				sb.append(mixerInfo.getName());
				sb.append("\"");
			}
			return sb.toString();
		}

		/**
		 * Sample sizes from the selected mixer's formats, sorted with no duplicates by the
		 * TreeSet. The full supported list is returned when none is specified.
		 */
		public String getBitList() {
			Set<Integer> audioFormats = new TreeSet<>();
			for (AudioFormat af : getAudioFormat(selectedMixer)) {
				if (af.getSampleSizeInBits() != AudioSystem.NOT_SPECIFIED) {
					audioFormats.add(af.getSampleSizeInBits());
				}
			}
			if (audioFormats.size() == 0) {
				for (int bits : SupportedBitSizes) {
					audioFormats.add(bits);
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Integer i : audioFormats ){
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(i);
			}
			return  sb.toString();
		}

		/**
		 * Rates from the mixer's formats. When none is specified, each candidate rate is added
		 * only if a source line can be obtained for it at the current bits and channel count.
		 */
		public String getSampleRateList()  {
			Set<Integer> sampleRates = new TreeSet<>();
			for (AudioFormat af : getAudioFormat(selectedMixer)) {
				if (af.getSampleRate() != AudioSystem.NOT_SPECIFIED) {
					sampleRates.add((int)af.getSampleRate());
				}
			}
			if (sampleRates.size() == 0) {
				for (int rate : SupportedSampleRates) {
					try {
						AudioFormat af = new AudioFormat(rate, selectedBits, channels(), true, true);
						if (AudioSystem.getSourceDataLine(af, selectedMixer) != null) {
							sampleRates.add(rate);
						}
					} catch (LineUnavailableException e) {//NOSONAR
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Integer i : sampleRates ){
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(StringUtil.formatDoubleEE(i, false));
			}
			return  sb.toString();
		}

		public int getSampleRate() {
			return selectedSampleRate;
		}

		/**
		 * Unsupported rates are ignored without a reply. A changed rate differs from the player's
		 * current rate, so playSample closes the line and the thread reopens it.
		 */
		public void setSampleRate(int rate) {
			if (findFormat(rate, selectedBits) != null) {
				selectedSampleRate = rate;
				checkFrequencies();
				player.playSample();
			}
		}

		public String getSelectedAudioDevice() {
			if (selectedMixer == null) {
				return "None";
			}
			return selectedMixer.getName();
		}

		/**
		 * Prefix match; the first mixer in list order wins, and no match keeps the current mixer.
		 */
		public void setSelectedAudioDevice(String name) {
			for (Mixer.Info mixerInfo : mixerList) {
				if (mixerInfo.getName().startsWith(name)) {
					selectedMixer = mixerInfo;
					player.playSample();
					break;
				}
			}
		}

		/**
		 * A format whose size or rate is unspecified counts as a match. The channel count is not
		 * checked.
		 */
		private AudioFormat findFormat(int rate, int bit) {
			for (AudioFormat af :getAudioFormat(selectedMixer)) {
				if ((af.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED || af.getSampleSizeInBits() == bit)
						&& (af.getSampleRate() == AudioSystem.NOT_SPECIFIED || af.getSampleRate() == rate)) {
					return af;
				}
			}
			return null;
		}

		public String getBit() {
			return Integer.toString(selectedBits);
		}

		/**
		 * Accepts only 8, 16, 24 and 32, and only if the mixer has a matching format; anything
		 * else is ignored.
		 */
		public void setBit(int bit) {
			switch (bit){
			case 8:
			case 16:
			case 24:
			case 32:
				break;
			default:
				return;
			}

			if (findFormat(selectedSampleRate, bit) != null) {
				selectedBits = bit;
				player.playSample();
			}
		}

		/**
		 * Case-insensitive enum name; unknown names change nothing.
		 */
		private void setOutputPort(String value) {
			for (OutputPort port : OutputPort.values()) {
				if (port.name().equalsIgnoreCase(value)) {
					outputPort = port;
					player.playSample();
					break;
				}
			}
		}

		/**
		 * Case-insensitive enum name; unknown names change nothing.
		 */
		private void setWaveform(String value) {
			for (Waveform wave : Waveform.values()) {
				if (wave.name().equalsIgnoreCase(value)) {
					waveform = wave;
					player.playSample();
					break;
				}
			}
		}

		/**
		 * Keeps signed PCM formats of 8, 16, 24 or 32 bits that are big-endian, or any 8-bit
		 * format since one byte has no order, because generateSample writes big-endian signed
		 * bytes.
		 */
		private List<AudioFormat> getAudioFormat(Mixer.Info mixerInfo) {
			List<AudioFormat> afList = new ArrayList<>();
			Mixer mixer =  AudioSystem.getMixer(mixerInfo);
			for (Line.Info lineInfo : mixer.getSourceLineInfo()) {
				if (lineInfo instanceof DataLine.Info) {
					DataLine.Info dataLineInfo = (DataLine.Info)lineInfo;
					for (AudioFormat af :dataLineInfo.getFormats()) {
						if (af.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
								|| !( af.isBigEndian() || af.getSampleSizeInBits() == 8)
								|| !( af.getSampleSizeInBits() == 8
								|| af.getSampleSizeInBits() == 16
								|| af.getSampleSizeInBits() == 24
								|| af.getSampleSizeInBits() == 32)) {
							continue;
						}
						afList.add(af);
					}
				}
			}
			return afList;
		}
		
		private synchronized void resetTime() {
			startTimeStamp = System.currentTimeMillis();
		}
		
		/**
		 * Returns frequency and volume, with -100 as the volume when output is off. While logging,
		 * the timer does not advance sweeps, so each poll here does it instead.
		 */
		private double [] calculateOutput() {
			if (!on) {
				return new double[] {currentFrequency, -100};
			}
			if ((sweepMode && InterfaceThreads.isLogging()) || singleSweep != SingleSweep.None) {
				player.playSample();
			}

			return new double[] {currentFrequency,  player.getVolume()};
		}

		/**
		 * Splits on spaces and semicolons. The first token is the command and the rest are
		 * arguments; tokens a command does not use are ignored. Unknown commands and setters
		 * missing arguments produce no reply. Every path returns true, and exceptions are printed
		 * and swallowed.
		 */
		@Override
		public synchronized boolean write(String cmdString) {
			String[] items = cmdString.split("[ ;]");
			// Only a string made up solely of separators yields no tokens.
			if (items.length == 0) {
				return true;
			}
			try {

				for(int i = 0; i < items.length; i++) {
					items[i] = items[i].trim();
				}
				String cmd = items[0].toUpperCase();

				if (cmd.equals("VALUES?")){
					double[] values = calculateOutput();
					// Reply such as "1000 -100": frequency, then volume.
					message.add(nf.format(values[0]) + " " + nf.format(values[1]));
					return true;
				}
				
				if (cmd.equals("AUDIODEVICES?")) {
					message.add(getAudioDeviceList());
					return true;
				}
				if (cmd.equals("SAMPLERATES?")) {
					message.add(getSampleRateList());
					return true;
				}
				if (cmd.equals("SAMPLERATE?")) {
					message.add(StringUtil.formatDoubleEE(getSampleRate(), false));
					return true;
				}
				if (cmd.equals("SAMPLERATE") && items.length >= 2) {
					// Accepts any number parseDoubleEE reads, then truncates it to an int.
					setSampleRate((int)StringUtil.parseDoubleEE(items[1]));
					return true;
				}

				if (cmd.equals("BITS?")) {
					message.add(getBitList());
					return true;
				}
				if (cmd.equals("BIT?")) {
					message.add(getBit());
					return true;
				}
				if (cmd.equals("BIT") && items.length >= 2) {
					setBit(StringUtil.parseInt(items[1]));
					return true;
				}

				if (cmd.equals("AUDIODEVICE?")) {
					message.add(getSelectedAudioDevice());
					return true;
				}
				if (cmd.equals("AUDIODEVICE") && items.length >= 2) {
					setSelectedAudioDevice(items[1]);
					return true;
				}


				// A fixed frequency cancels both sweep kinds.
				if (cmd.equals("FREQ") && items.length >= 2) {
					sweepMode = false;
					singleSweep = SingleSweep.None;
					frequency = StringUtil.parseDoubleEE(items[1]);
					checkFrequencies();
					player.playSample();
					return true;
				}

				if (cmd.equals("PERIOD") && items.length >= 2) {
					sweepMode = false;
					singleSweep = SingleSweep.None;
					// For example, 0.001 s gives 1000 Hz, which is then clamped like FREQ.
					frequency = 1.0 / StringUtil.parseDoubleEE(items[1]);
					checkFrequencies();
					player.playSample();
					return true;
				}

				if (cmd.equals("PHASE?")) {
					message.add(nf.format(phase));
					return true;
				}
				// A new phase differs from the player's current phase, so the line is reopened
				// rather than fed a new buffer.
				if (cmd.equals("PHASE") && items.length >= 2) {
					phase = StringUtil.parseDoubleEE(items[1]);
					player.playSample();
					return true;
				}
				if (cmd.equals("FREQ?")) {
					message.add(nf.format(frequency));
					return true;
				}

				if (cmd.equals("SWEEP") && items.length >= 4) {
					setSweep(items[1], items[2], items[3]);
					return true;
				}

				if (cmd.equals("SWEEP?")) {
					message.add(getSweep());
					return true;
				}
				// The value goes to the line's MASTER_GAIN control, which Java Sound specifies in
				// decibels.
				if (cmd.equals("VOLUME") && items.length >= 2) {
					player.setVolume(StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if (cmd.equals("VOLUME?")) {
					message.add(nf.format(player.getVolume()));
					return true;
				}
				if (cmd.equals("PERIOD?")) {
					message.add(nf.format(1.0 / frequency));
					return true;
				}
				// 0 turns output off and cancels a single sweep. 1 turns it on and keeps a pending
				// wait. 2 arms a single sweep, and a second 2 while waiting starts it at once. Any
				// other value still calls playSample.
				if (cmd.equals("ON") && items.length >= 2) {
					switch (StringUtil.parseInt(items[1])) {
					case 0:
						on = false;
						singleSweep = SingleSweep.None;
						break;
					case 1:
						on = true;
						if (singleSweep != SingleSweep.Waiting) {
							singleSweep = SingleSweep.None;
						}
						break;
					case 2:
						on = true;
						if (singleSweep == SingleSweep.Waiting) {
							singleSweep = SingleSweep.Sweeping;
							startTimeStamp = System.currentTimeMillis();
						} else {
							singleSweep = SingleSweep.Waiting;
						}
						break;
					}
					// When output is off, playSample closes the line and the player thread idles.
					player.playSample();
					return true;
				}

				if (cmd.equals("CHANNEL") && items.length >= 2){
					setOutputPort(items[1]);
					return true;
				}
				if (cmd.equals("CHANNEL?")) {
					message.add(outputPort.name());
					return true;
				}

				if (cmd.equals("WAVEFORM") && items.length >= 2) {
					setWaveform(items[1]);
					return true;
				}
				if (cmd.equals("WAVEFORM?")) {
					message.add(waveform.name());
					return true;
				}
				if (cmd.equals("ON?")) {
					message.add(on ? "1" : "0");
					return true;
				}
				// Replies 0 for a fixed tone, 1 for a repeating sweep, 2 for waiting, 3 for
				// sweeping and 4 for done.
				if (cmd.equals("SWEEPMODE?")) {
					String result = "0";
					switch (singleSweep) {
					case None:
						if (sweepMode) {
							result = "1";
						}
						break;
					case Waiting:
						result = "2";
						break;
					case Sweeping:
						result = "3";
						break;
					case Done:
						result = "4";
						break;
					}
					message.add(result);
					return true;
				}


				// 2 arms a single sweep, which starts when logging starts or on ON 2.
				if (cmd.equals("SWEEPMODE") && items.length >= 2) {
					switch (StringUtil.parseInt(items[1])) {
					case 0: 
						sweepMode = false;
						singleSweep = SingleSweep.None;
						break;
					case 1:
						sweepMode = true;
						singleSweep = SingleSweep.None;
						break;
					case 2:
						sweepMode = false;
						singleSweep = SingleSweep.Waiting;
						break;
					}
					player.playSample();
					return true;
				}

				if (cmd.equals("*IDN?")) {
					message.add(idName);
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
			}
			return true;
		}

		@Override
		public synchronized void actionPerformed(ActionEvent e) {
			if ((sweepMode || singleSweep == SingleSweep.Sweeping) && !InterfaceThreads.isLogging()) {
				player.playSample();
			}
		}

		/**
		 * Daemon thread at maximum priority that owns the output line. data is the buffer being
		 * looped, dataNext a pending replacement, and the current* fields record the format the
		 * line was opened with.
		 */
		private class Player extends Thread{
			private byte[] data = null;
			private byte[] dataNext = null;
			private SourceDataLine line = null;
			private int bufferIndex = 0; 
			private int currentBits = 0; 
			private int currentSampleRate = 0;
			private int currentChannels = 1;
			private double currentPhase = 0;
			private Mixer.Info currentMixer = null;
			/**
			 * Free space, in bytes, that fillBuffer leaves unwritten so that only a short stretch
			 * of audio is ever queued ahead.
			 */
			private int bufferLimit = 0;
			private double volume = 0;

			Player() {
				this.setDaemon(true);
				this.setPriority(MAX_PRIORITY);
				this.setName("SO Player");
				start();
			}

			/**
			 * Stores the value even with no open line, so setup can apply it after opening. It
			 * tries the line's gain control, then the mixer's. Failures, such as an unsupported
			 * control or a value out of range, are ignored.
			 */
			public synchronized void setVolume(double v) {
				volume = v;
				try {
					if (line != null && line.isOpen()) {
						FloatControl gainControl = null;
						if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
							gainControl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
						}
						if (gainControl == null) {
							Mixer mixer = AudioSystem.getMixer(selectedMixer);
							if (mixer != null && mixer.isOpen() && mixer.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
								gainControl = (FloatControl)mixer.getControl(FloatControl.Type.MASTER_GAIN);
							}
						}
						if (gainControl != null) {
							gainControl.setValue((float)v);
						}
					}
				} catch (Exception e) { //NOSONAR
				}
			}
			/**
			 * Reads the actual gain when a control is available; otherwise returns the last stored
			 * value.
			 */
			public synchronized double getVolume() {
				try {
					if (line != null && line.isOpen()) {
						FloatControl gainControl = null;
						if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
							gainControl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
						}
						if (gainControl == null) {
							Mixer mixer = AudioSystem.getMixer(selectedMixer);
							if (mixer != null && mixer.isOpen() && mixer.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
								gainControl = (FloatControl)mixer.getControl(FloatControl.Type.MASTER_GAIN);
							}
						}
						if (gainControl != null) {
							volume = gainControl.getValue();
						}
					}
				} catch (Exception e) { //NOSONAR
				}
				
				return volume;
			}

			// Reuses the open line when the format is unchanged, otherwise closes it so run() sets it up again
			public void playSample() {
				// Any change to rate, bits, channel count, mixer or phase, or output being off,
				// closes the line, and run() calls setup again when on. Frequency and waveform
				// changes, and Left/Right switches (same channel count), instead queue a buffer
				// that fillBuffer swaps in at a loop boundary.
				calculateFrequency();
				if (selectedSampleRate != currentSampleRate
					|| selectedBits != currentBits		
					|| !on
					|| channels() != currentChannels
					|| !Objects.equals(selectedMixer, currentMixer)
					|| phase != currentPhase) {
						if (line != null) {
							line.close();
						}
					} else {
					setDataNext(generateSample(currentFrequency));
				}
			}

			/**
			 * Synchronized hand-off between the caller of playSample and the player thread.
			 */
			private synchronized void setDataNext(byte[]  d) {
				dataNext = d;
			}

			/**
			 * Clears the pending buffer so each buffer is taken only once.
			 */
			private synchronized byte[] getDataNext() {
				byte[] d = dataNext;
				dataNext = null;
				return d;
			}

			

			/**
			 * Writes no more than the line accepts beyond bufferLimit and never past the end of
			 * data. At the end it wraps to 0 and takes any pending buffer, so waveforms change
			 * only at a period boundary. When there is no room it sleeps 10 ms. A write failure
			 * restarts from the beginning of the buffer.
			 */
			private void fillBuffer() {
				try {
					int n = line.available() - bufferLimit;
					if (n > 0) {
						if (bufferIndex >= data.length) {
							bufferIndex = 0;
							if (dataNext != null) {
								data = getDataNext();
							}
						}
						if (n + bufferIndex > data.length) {
							n = data.length - bufferIndex;
						}
						line.write(data, bufferIndex, n);
						bufferIndex = bufferIndex + n;
					} else {
						Thread.sleep(10);
					}
				} catch (Exception e) {
					bufferIndex = 0;
					e.printStackTrace(System.out);
				}
			}

			/**
			 * Records the selected settings as current before opening, so that playSample's
			 * comparison matches from then on. It rebuilds the buffer, opens and starts the line
			 * and reapplies the volume. If the line is unavailable it waits 100 ms, and run()
			 * retries while output is on.
			 */
			private synchronized void setup() { 
				AudioFormat af = new AudioFormat(selectedSampleRate, selectedBits, channels(), true, true);
				currentBits = selectedBits;
				currentSampleRate = selectedSampleRate;
				currentChannels = channels();
				currentPhase = phase;
				currentMixer = selectedMixer;
				dataNext = null;
				data = generateSample(currentFrequency);
				try {
					if (line != null && line.isOpen()) {
						line.close();
					}
					line = AudioSystem.getSourceDataLine(af, selectedMixer);
					line.open();
					setVolume(volume);
					line.start();
					// Right after open, available() is the whole buffer. For 44100 Hz this leaves
					// at most 44100/16 = 2756 bytes queued, about 16 ms of 16-bit stereo, so
					// changes are heard quickly.
					bufferLimit = line.available() - selectedSampleRate / 16;
					if (bufferLimit < 0 ) {
						bufferLimit = 0;
					}
					bufferIndex = 0;
				} catch (LineUnavailableException | RuntimeException e1) { //NOSONAR
					sleep100();
				}
			}

			@Override
			public void run() {
				try {
					while(!done) {
						if (line != null && line.isOpen()) {
							fillBuffer();
						} else if (on) {
							setup();
						} else {
							sleep100();
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				if (line != null) {
					line.close();
				}
			}
		}

	}


	/**
	 * Column order, frequency then volume, matches the VALUES? reply; English number formatting
	 * keeps replies parseable.
	 */
	public DeviceSoundcardOutput(ManageDeviceDefinitions.DeviceDefinition d) {
		super(d);
		valueFormats.add(new ValueFormat("Frequency","Hz",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Volume","",ValueFormat.formatD2));
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
		setHandleName(handleName);
	}

	static public String name() {
		return idName;
	}
	static public String deviceName() {
		return longName;
	}
	static public String handleName() {
		return handleName;
	}

	@Override
	public String getDeviceName() {
		return longName;
	}

	@Override
	public String getDeviceId() {
		return idName;
	}

	@Override 
	public synchronized void initColumns(){
		// Runs only once; later calls keep the existing columns. Values are then polled with
		// VALUES?.
		if (valueNames != null) {
			return;
		}

		valueNames = new ArrayList<>();
		valueNames.add("Frequency");
		valueNames.add("Volume");

		this.askValueCommand = new SCPICommand(this, "VALUES?");
	}
	
	@Override
	public void resetTime() {
		((VirtualComm)dt.cPort).resetTime();
	}

	/**
	 * Ignores the argument and always builds a new VirtualComm, which starts its own timer and
	 * player thread.
	 */
	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		return new VirtualComm();
	}

	static public void resetForReload() {
		VirtualInterface.idNoSeq = 0;
	}
	/**
	 * Mono uses one channel. Left and Right use two, with the other channel silent. Stereo uses
	 * both, with the right channel shifted by phase.
	 */
	enum OutputPort {Mono, Left, Right, Stereo}
	/**
	 * Waiting holds the start frequency, Sweeping runs once and Done holds the end frequency.
	 */
	enum SingleSweep {None, Waiting, Sweeping, Done}
	enum Waveform {Sine, Ramp, Square}
}
