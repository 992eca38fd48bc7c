/*
 * Turns a sound card capture line into a measuring device that reports signal frequency, RMS level
 * and peak-to-peak level, with VirtualComm acting as its text command port. A Recorder thread
 * reads raw bytes from a TargetDataLine into fixed-size buffers and hands each full buffer to an
 * Analyzer thread. The Analyzer converts the bytes to signed samples and stores the results under
 * synchronization. The write method answers commands such as VALUES? from those results. Setting
 * changes go through recordConfig, which closes the line so that the recorder's loop reopens it
 * through setup with the new settings.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.VirtualInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.PopupChart;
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
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Timer;

public class DeviceSoundcardInput extends DeviceInterface {

	/**
	 * Mono opens a one-channel line; Left and Right open a two-channel line and keep only the
	 * first or second sample of each frame.
	 */
	enum InputPort {
		Mono, Left, Right,
	}
	private static final String idName = "HKJ,Soundcard input,";
	private static final String longName = "Soundcard input";
	private static final String handleName = "SI";

	public static String name() {
		return idName;
	}

	public static String deviceName() {
		return longName;
	}

	public static String handleName() {
		return handleName;
	}
	private NumberFormat nf;

	/**
	 * The three formats are registered in the same order as the three numbers in the VALUES?
	 * reply. The English locale with grouping off makes nf print a dot as the decimal separator
	 * and no thousands separators, with at most five fraction digits.
	 */
	public DeviceSoundcardInput(ManageDeviceDefinitions.DeviceDefinition dt) {
		super(dt);
		valueFormats.add(new ValueFormat("Frequency", "Hz", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("Vrms", "", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Vpp", "", ValueFormat.formatD3));
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
		setHandleName(DeviceSoundcardInput.handleName());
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
	public synchronized void initColumns() {
		if (valueNames != null)
			return;
		valueNames = new ArrayList<String>();
		valueNames.add("Frequency");
		valueNames.add("Vrms");
		valueNames.add("Vpp");
		askValueCommand = new SCPICommand(this, "VALUES?");
	}

	/**
	 * The cast works only when the port was created by getCommInterface; any other CommInterface
	 * would throw ClassCastException.
	 */
	@Override
	public void resetTime() {
		((VirtualComm) dt.cPort).resetTime();
	}

	// Local Comm implementation
	private final double VOLTAGE_SCALE = 1.3741;

	private class VirtualComm extends VirtualInterface implements ActionListener {
		private long startTimeStamp = 0;
		/**
		 * Fallback candidates, used when the selected mixer leaves sample rate or sample size
		 * unspecified.
		 */
		private int SupportedSampleRates[] = { 16000, 32000, 44100, 48000, 96000, 192000};
		private int SupportedBitSizes[] = { 8, 16, 24, 32 };
		private Mixer.Info selectedMixer = null;
		private List<Mixer.Info> mixerList = new ArrayList<Mixer.Info>();
		private int selectedBits = 16;
		private int selectedSampleRate = 44100;
		private InputPort inputPort = InputPort.Left;
		private Recorder recorder = null;
		private Analyzer analyzer = null;
		/**
		 * Written by the analyzer thread and read by OVERLOAD?: 2 above 95% of full scale, 1 above
		 * 80%, otherwise 0.
		 */
		private int overload = 0;
		/**
		 * Number of analysis buffers per second: a buffer holds sampleRate / measurementSpeed
		 * frames, so 44100 / 6 gives 7350 frames, about 167 ms.
		 */
		private int measurementSpeed = 6;
		/**
		 * Exit flag checked by the loops of both worker threads.
		 */
		private boolean done = false;
		private Timer timer = null;

		/**
		 * Keeps only mixers that offer at least one usable capture format and selects the first of
		 * them. Both worker threads start in their constructors, and recordSample then clears any
		 * failed state.
		 */
		VirtualComm() {
			// potential list of mixers for this device
			for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
				if (getAudioFormat(mixerInfo).size() < 1)
					continue;
				mixerList.add(mixerInfo);
			}
			if (mixerList.size() > 0)
				selectedMixer = mixerList.get(0);
			timer=new Timer(100, this);
			timer.start();
			analyzer=new Analyzer();
			recorder=new Recorder();
			recordSample();
		}

		private int channels() {
			if (inputPort.equals(InputPort.Mono))
				return 1;
			return 2;
		}

		@Override
		public String getName() {
			return "Virtual";
		}

		@Override
		public void open() {
			super.open();
			resetTime();
		}

		/**
		 * Setting done stops both loops. The analyzer is interrupted because it may be blocked in
		 * queue.take(). The recorder leaves its loop on its next pass and then closes the line.
		 */
		@Override
		public void close() {
			done=true;
			analyzer.interrupt();
			timer.stop();
			timer=null;
			PopupChart.closeAll();
		}

		/**
		 * Bytes per frame, doubled for the two-channel ports; for example, 24-bit Left gives 3 * 2
		 * = 6.
		 */
		private int entrySize() {
			int entrySize = 0;
			switch (selectedBits) {
			case 8:
				entrySize = 1;
				break;
			case 16:
				entrySize = 2;
				break;
			case 24:
				entrySize = 3;
				break;
			case 32:
				entrySize = 4;
				break;
			}
			if (!inputPort.equals(InputPort.Mono))
				entrySize *= 2;
			return entrySize;
		}

		private void sleep100() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		/**************************************************************
		 * Thread that analyzes the captured data
		 ***************************************************************/
		private class Analyzer extends Thread {
			/**
			 * Holds at most the newest buffer, because addData empties the queue before adding.
			 */
			private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
			private double vrms = 0.0;
			private double vpp = 0.0;
			private double vfreq = 0.0;
			private long[] lastBuffer = null;
			private int bits = 16;
			private int sampleRate = 44100;
			private InputPort port = InputPort.Left;
			private int queuedBits = 16;
			private int queuedSampleRate = 44100;
			private InputPort queuedPort = InputPort.Left;

			/**
			 * Daemon, so it never keeps the JVM alive; the thread starts as soon as it is
			 * constructed.
			 */
			Analyzer() {
				setDaemon(true);
				setPriority(Thread.NORM_PRIORITY + 1);
				setName("SI Analyzer");
				start();
			}

			/**
			 * Clearing first drops any buffer not yet analysed, so when analysis is slower than
			 * capture the readings follow the newest data instead of falling behind.
			 */
			public synchronized void addData(byte[] buffer) {
				queuedBits = recorder.currentBits;
				queuedSampleRate = recorder.currentSampleRate;
				queuedPort = recorder.currentPort;
				queue.clear();
				queue.add(buffer);
			}

			/**
			 * Samples are big-endian signed, matching the format built in setup. The top byte
			 * keeps its sign and the lower bytes are masked to 0..255. For example, 16-bit bytes
			 * 0xFF 0x38 give (-1 << 8) | 0x38 = -200. In stereo each frame holds the left sample
			 * and then the right one, and the unwanted one is skipped. A trailing partial frame is
			 * ignored because the count is rounded down.
			 */
			private long[] sampleToLong(byte[] record) {
				int entrySize = bits / 8 * (port == InputPort.Mono ? 1 : 2);
				long[] buffer = new long[record.length / entrySize];
				int i = 0;
				for (int j = 0; j < record.length / entrySize; j++) {
					long v = 0;
					switch (bits) {
					case 8:
						switch (port) {
						case Mono:
							v = record[i++];
							break;
						case Left:
							v = record[i++];
							i++;
							break;
						case Right:
							i++;
							v = record[i++];
							break;
						default:
							break;
						}
						break;
					case 16:

						switch (port) {
						case Mono:
							v = (record[i++] << 8) | (record[i++] & 0xff);
							break;
						case Left:
							v = (record[i++] << 8) | (record[i++] & 0xff);
							i += 2;
							break;
						case Right:
							i += 2;
							v = (record[i++] << 8) | (record[i++] & 0xff);
							break;
						default:
							break;
						}
						break;
					case 24:
						switch (port) {
						case Mono:
							v = (((long) record[i++]) << 16) | ((record[i++] & 0xff) << 8) | (record[i++] & 0xff);
							break;
						case Left:
							v = (((long) record[i++]) << 16) | ((record[i++] & 0xff) << 8) | (record[i++] & 0xff);
							i += 3;
							break;
						case Right:
							i += 3;
							v = (((long) record[i++]) << 16) | ((record[i++] & 0xff) << 8) | (record[i++] & 0xff);
							break;
						default:
							break;
						}
						break;
					case 32:
						switch (port) {
						case Mono:
							v = (((long) record[i++]) << 24) | ((record[i++] & 0xff) << 16) | ((record[i++] & 0xff) << 8) | (record[i++] & 0xff);
							break;
						case Left:
							v = (((long) record[i++]) << 24) | ((record[i++] & 0xff) << 16) | ((record[i++] & 0xff) << 8) | (record[i++] & 0xff);
							i += 4;
							break;
						case Right:
							i += 4;
							v = (((long) record[i++]) << 24) | ((record[i++] & 0xff) << 16) | ((record[i++] & 0xff) << 8) | (record[i++] & 0xff);
							break;
						default:
							break;
						}
						break;
					}
					buffer[j] = v;
				}
				return buffer;
			}

			/**
			 * The three values are set and read under one lock, so getData never returns a mix of
			 * two analyses.
			 */
			private synchronized void setData(double vfreq, double vrms, double vpp) {
				this.vfreq = vfreq;
				this.vrms = vrms;
				this.vpp = vpp;
			}

			public synchronized double[] getData() {
				return new double[] { vfreq, vrms, vpp };
			}

			private synchronized void setLastBuffer(long[] lastBuffer) {
				this.lastBuffer = lastBuffer;
			}

			public synchronized long[] getLastBuffer() {
				return lastBuffer;
			}

			/**
			 * range is the largest positive sample value, 2^(bits-1) - 1, for example 32767 at 16
			 * bits. Frequency uses crossings with hysteresis. A crossing counts only when the
			 * signal rises above m + r after having been below m - r. m is the midpoint and r is a
			 * tenth of the peak-to-peak value, at least 3. So min -1000 and max 1000 give the band
			 * -200..200, and noise inside the band cannot add crossings.
			 */
			private void processData(long[] data) {
				setLastBuffer(data);
				long min = Long.MAX_VALUE;
				long max = Long.MIN_VALUE;
				long range = (long) (Math.pow(2, bits - 1) - 1);
				double sq = 0;
				for (int i = 0; i < data.length; i++) {
					long v = data[i];
					if (v < min)
						min = v;
					if (v > max)
						max = v;
				}
				// calculate crossing for freq
				long m = (min + max) / 2;
				long r = (max - min) / 10;
				if (r < 3)
					r = 3;
				long low = m - r;
				long high = m + r;
				List<Integer> zeros = new ArrayList<Integer>();
				boolean arm = false;
				for (int i = 0; i < data.length; i++) {
					long v = data[i];
					if (v < low)
						arm = true;
					if (v > high) {
						if (arm)
							zeros.add(i);
						arm = false;
					}
				}
				double vfreq = 0.0;
				// Needs at least three crossings. The RMS is then taken over whole periods only.
				// For example, at 44100 Hz with 11 crossings between samples 100 and 1100, the
				// period is 1000 / 10 = 100 samples, giving 441 Hz. With fewer crossings the
				// frequency stays 0 and the RMS covers the whole buffer. The squares are of raw
				// samples, so any DC offset is included.
				if (zeros.size() > 2) {
					int first = zeros.get(0);
					int last = zeros.get(zeros.size() - 1);
					for (int i = first; i < last; i++) {
						long v = data[i];
						sq += (double) v * v;
					}
					sq /= (last - first);
					double period = (last - first) / (double) (zeros.size() - 1);
					vfreq = sampleRate / period;
				} else {
					for (int i = 0; i < data.length; i++) {
						long v = data[i];
						sq += (double) v * v;
					}
					sq /= data.length;
				}
				// overload detection
				if ((max > range * 0.95) || (min < -range * 0.95)) {
					overload = 2;
				} else if (((max > range * 0.80) || (min < -range * 0.80))) {
					overload = 1;
				} else
					overload = 0;
				// Example: at 16 bits, a swing of max - min = 32767 gives 1.0 * VOLTAGE_SCALE.
				double vpp = ((double) (max - min)) / range * VOLTAGE_SCALE;
				double vrms = Math.sqrt(sq) / range * VOLTAGE_SCALE;
				setData(vfreq, vrms, vpp);
			}

			/**
			 * take() blocks until a buffer arrives. An interrupt from close wakes it so that the
			 * loop can re-check done.
			 */
			@Override
			public void run() {
				while (!done) {
					try {
						byte[] data = queue.take();
						synchronized (this) {
							// a newer buffer arrived after take, so the queued settings belong to it
							if (!queue.isEmpty())
								continue;
							bits = queuedBits;
							sampleRate = queuedSampleRate;
							port = queuedPort;
						}
						processData(sampleToLong(data));
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**************************************************************
		 * Thread that captures the raw data
		 **************************************************************/
		private class Recorder extends Thread {
			/**
			 * The current* fields are the settings the open line was created with; recordConfig
			 * compares them with the selected settings.
			 */
			private byte[] inputByteData = null;
			private TargetDataLine line = null;
			private int bufferIndex = 0;
			private int currentBits = 0;
			private int currentSampleRate = 0;
			private int currentChannels = 1;
			private InputPort currentPort = InputPort.Left;
			private Mixer.Info currentMixer = null;
			/**
			 * Set when setup throws; run then only sleeps until recordConfig clears it, so each
			 * later command that changes the configuration triggers a new attempt.
			 */
			private boolean failed = false;
			private double volume = 0.0;
			private boolean hasVolume = false;
			private long lastSample;
			private int currentMeasurementSpeed = 0;

			/**
			 * Maximum priority helps reading keep pace with the line's internal buffer.
			 */
			Recorder() {
				setDaemon(true);
				setPriority(Thread.MAX_PRIORITY);
				setName("SI Recorder");
				start();
			}

			public boolean hasVolume() {
				return hasVolume;
			}

			public boolean isRecording() {
				return line != null && line.isOpen() && !failed;
			}

			/**
			 * The volume is stored even without an open line, so setup applies it again after
			 * opening. The line's MASTER_GAIN is tried first and then the mixer's, and hasVolume
			 * records whether either was found. Exceptions are ignored, leaving hasVolume as it
			 * was.
			 */
			public synchronized void setVolume(double volume) {
				this.volume = volume;
				try {
					if (line != null && line.isOpen()) {
						FloatControl control = null;
						if (line.isControlSupported(FloatControl.Type.MASTER_GAIN))
							control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
						if (control == null) {
							Mixer mixer = AudioSystem.getMixer(selectedMixer);
							if (mixer != null && mixer.isOpen() && mixer.isControlSupported(FloatControl.Type.MASTER_GAIN))
								control = (FloatControl) mixer.getControl(FloatControl.Type.MASTER_GAIN);
						}
						if (control != null) {
							control.setValue((float) volume);
						}
						hasVolume = (control != null);
					}
				} catch (Exception e) {
				}
			}

			/**
			 * Reads the gain back from the control when there is one; otherwise returns the last
			 * stored value.
			 */
			public synchronized double getVolume() {
				try {
					if (line != null && line.isOpen()) {

						FloatControl control = null;
						if (line.isControlSupported(FloatControl.Type.MASTER_GAIN))
							control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
						if (control == null) {
							Mixer mixer = AudioSystem.getMixer(selectedMixer);
							if (mixer != null && mixer.isOpen() && mixer.isControlSupported(FloatControl.Type.MASTER_GAIN))
								control = (FloatControl) mixer.getControl(FloatControl.Type.MASTER_GAIN);
						}
						if (control != null) {
							volume = control.getValue();
						}
						hasVolume = (control != null);
					}
				} catch (Exception e) {
				}
				return volume;
			}

			/**
			 * Any difference from the snapshot closes the open line, and the recorder's loop then
			 * calls setup. Clearing failed allows a retry even when nothing changed. It is called
			 * from the command side while the recorder runs, without taking the recorder's lock.
			 */
			void recordConfig() {
				if ((selectedSampleRate != currentSampleRate || selectedBits != currentBits || channels() != currentChannels || inputPort != currentPort || !Objects.equals(selectedMixer, currentMixer) || currentMeasurementSpeed != measurementSpeed) && line != null && line.isOpen()) {
					line.close();
				}
				failed = false;
			}

			/**
			 * Reads only what is available, capped to the space left, so the buffer fills exactly.
			 * For example, with a 14700-byte buffer, index 14000 and 2000 bytes available, 700
			 * bytes are read. A full buffer goes to the analyzer and a new array replaces it, so
			 * the analyzer never sees bytes that are later overwritten. The 2 s check closes a
			 * silent line so that run reopens it. An exception discards the partly filled buffer.
			 */
			private void fillBuffer() {
				try {
					int n = line.available();
					if (n > 0) {
						lastSample = System.currentTimeMillis();
						// limit the read to the space left in the buffer
						if (bufferIndex + n > inputByteData.length) {
							n = inputByteData.length - bufferIndex;
						}
						line.read(inputByteData, bufferIndex, n);
						bufferIndex += n;
						if (bufferIndex >= inputByteData.length) {
							analyzer.addData(inputByteData);
							inputByteData = new byte[inputByteData.length];
							bufferIndex = 0;
						}
					} else
						Thread.sleep(10);
					// No data for more than 2sec -> close down line
					if (System.currentTimeMillis() - lastSample > 2000) {
						line.close();
					}
				} catch (Exception e) {
					bufferIndex = 0;
					e.printStackTrace(System.out);
				}
			}

			/**
			 * Snapshots the settings and sizes the buffer as (rate / speed) * bytes per frame; for
			 * example, 48000 / 6 * 4 for 16-bit stereo gives 32000 bytes. Volume is applied after
			 * open and before start. On failure the readings are zeroed and the line is dropped,
			 * so queries report 0 until a retry succeeds.
			 */
			private synchronized void setup() {
				AudioFormat af = new AudioFormat(selectedSampleRate, selectedBits, channels(), true, true);
				currentBits = selectedBits;
				currentSampleRate = selectedSampleRate;
				currentChannels = channels();
				currentPort = inputPort;
				currentMixer = selectedMixer;
				inputByteData = new byte[(selectedSampleRate / measurementSpeed) * entrySize()];
				currentMeasurementSpeed = measurementSpeed;
				try {
					if (line != null && line.isOpen()) {
						line.close();
					}
					line = AudioSystem.getTargetDataLine(af, selectedMixer);
					line.open();
					setVolume(volume);
					line.start();
					bufferIndex = 0;
					lastSample = System.currentTimeMillis();
				} catch (Exception e) {
					failed = true;
					analyzer.setData(0, 0, 0);
					sleep100();
					e.printStackTrace(System.out);
					if (line != null && line.isOpen()) {
						line.close();
					}
					line = null;
				}
			}

			/**
			 * Each pass picks one action: read from an open line, wait after a failure, or
			 * otherwise open a line through setup. Leaving the loop closes the line.
			 */
			@Override
			public void run() {
				while (!done) {
					try {
						if (line != null && line.isOpen()) {
							fillBuffer();
						} else if (failed) {
							sleep100();
						}
						else 
							setup();
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
				if (line != null) {
					line.close();					
				}
			}
		}
		
		private void recordSample() {
			recorder.recordConfig();
		}

		/*********************************************************************
		 * Scpi implementation
		 *********************************************************************/
		public String getAudioDeviceList() {
			// Each name is quoted and the names are space-separated, so names that contain spaces
			// can still be told apart.
			StringBuilder sb = new StringBuilder();
			for (Mixer.Info mixerInfo : mixerList) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append("\"");
				sb.append(mixerInfo.getName());
				sb.append("\"");
			}
			return sb.toString();
		}

		/**
		 * The TreeSet sorts the sizes and removes duplicates. The fixed list is used only when no
		 * format states a size.
		 */
		public String getBitList() {
			Set<Integer> audioFormats = new TreeSet<Integer>();
			for (AudioFormat af : getAudioFormat(selectedMixer)) {
				if (af.getSampleSizeInBits() != AudioSystem.NOT_SPECIFIED)
					audioFormats.add(af.getSampleSizeInBits());
			}
			if (audioFormats.size() == 0) {
				for (int i : SupportedBitSizes) {
					audioFormats.add(i);
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Integer i : audioFormats) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(i);
			}
			return sb.toString();
		}

		/**
		 * In the fallback, each candidate rate is probed with getTargetDataLine, and rates where
		 * it throws LineUnavailableException are left out.
		 */
		public String getSampleRateList() {
			Set<Integer> sampleRates = new TreeSet<Integer>();
			for (AudioFormat af : getAudioFormat(selectedMixer)) {
				if (af.getSampleRate() != AudioSystem.NOT_SPECIFIED)
					sampleRates.add((int) af.getSampleRate());
			}
			if (sampleRates.size() == 0) {
				for (int i : SupportedSampleRates) {
					try {
						TargetDataLine line = AudioSystem.getTargetDataLine(new AudioFormat(i, selectedBits, channels(), true, true), selectedMixer);
						if (line != null)
							sampleRates.add(i);
					} catch (LineUnavailableException e) {
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Integer i : sampleRates) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(StringUtil.formatDoubleEE(i.intValue(), false));
			}
			return sb.toString();
		}

		public int getSampleRate() {
			return selectedSampleRate;
		}

		/**
		 * A rate the mixer cannot match is ignored silently, and the current rate stays.
		 */
		public void setSampleRate(int rate) {
			if (findFormat(rate, selectedBits) != null) {
				selectedSampleRate = rate;
				recordSample();
			}
		}

		public String getSelectedAudioDevice() {
			if (selectedMixer == null)
				return "None";
			return selectedMixer.getName();
		}

		/**
		 * Prefix match, and the first listed mixer wins. write splits arguments at spaces, so only
		 * the first word of a name arrives, and a prefix such as "Mic" still selects "Microphone
		 * (USB)". An unknown name leaves the selection unchanged.
		 */
		public void setSelectedAudioDevice(String device) {
			for (Mixer.Info mixerInfo : mixerList) {
				if (mixerInfo.getName().startsWith(device)) {
					selectedMixer = mixerInfo;
					recordSample();
					return;
				}
			}
		}

		/**
		 * NOT_SPECIFIED in either field matches any value; the first matching format from the
		 * selected mixer is returned.
		 */
		private AudioFormat findFormat(int sampleRate, int bits) {
			for (AudioFormat af : getAudioFormat(selectedMixer)) {
				if ((af.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED || af.getSampleSizeInBits() == bits) && (af.getSampleRate() == AudioSystem.NOT_SPECIFIED || af.getSampleRate() == sampleRate))
					return af;
			}
			return null;

		}

		public String getBit() {
			return Integer.toString(selectedBits);
		}

		public void setBit(int bits) {
			if (findFormat(selectedSampleRate, bits) != null) {
				selectedBits = bits;
				recordSample();
			}
		}

		/**
		 * Case-insensitive, so "left" selects Left; an unknown name changes nothing.
		 */
		private void setinputPort(String port) {
			for (InputPort op : InputPort.values()) {
				if (op.name().equalsIgnoreCase(port)) {
					inputPort = op;
					recordSample();
					return;
				}
			}
		}

		/**
		 * The x axis is time in ms, i / rate * 1000, so sample 441 at 44100 Hz is plotted at 10
		 * ms. Nothing is drawn before the first analysis or when no visible chart is returned.
		 */
		private void showPopup() {
			long buf[] = analyzer.getLastBuffer();
			if (buf == null)
				return;
			PopupChart chart = PopupChart.getPopup("Sound input data", "Time (ms)", "Sample value");
			if (chart == null || !chart.isVisible())
				return;
			double[][] series = new double[2][buf.length];
			for (int i = 0; i < buf.length; i++) {
				series[0][i] = (i / (double) selectedSampleRate) * 1000.0;
				series[1][i] = buf[i];
			}
			chart.showData(series);
		}

		/**
		 * Collects formats from every capture line of the mixer. An empty result means the
		 * constructor leaves the mixer out of mixerList.
		 */
		private List<AudioFormat> getAudioFormat(Mixer.Info mixerInfo) {
			List<AudioFormat> list = new ArrayList<AudioFormat>();
			for (Line.Info lineInfo : AudioSystem.getMixer(mixerInfo).getTargetLineInfo()) {
				if (lineInfo instanceof DataLine.Info) {
					for (AudioFormat af : ((DataLine.Info) lineInfo).getFormats()) {
						// only signed PCM, big endian unless 8 bit, with 8, 16, 24 or 32 bits
						if (af.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
							continue;
						if (!af.isBigEndian() && af.getSampleSizeInBits() != 8)
							continue;
						if (!(af.getSampleSizeInBits() == 8 || af.getSampleSizeInBits() == 16 || af.getSampleSizeInBits() == 24 ||af.getSampleSizeInBits() == 32))
							continue;
						list.add(af);
					}
				}
			}
			return list;
		}

		private synchronized void resetTime() {
			startTimeStamp = System.currentTimeMillis();
		}

		/**
		 * Splits at spaces and semicolons, so a message made only of separators yields no items.
		 * The command word is upper-cased and its argument is items[1]. Replies are appended to
		 * message. Unknown commands and exceptions still return true.
		 */
		@Override
		public synchronized boolean write(String msg) {
			String items[] = msg.split("[ ;]");
			if (items.length == 0)
				return true;
			try {
				for (int i = 0; i < items.length; i++)
					items[i] = items[i].trim();
				String cmd = items[0].toUpperCase();
				if (cmd.equals("VALUES?")) {
					double[] v = analyzer.getData();
					// The reply is frequency, Vrms and Vpp separated by spaces, formatted by nf.
					message.add(nf.format(v[0]) + " " + nf.format(v[1]) + " " + nf.format(v[2]));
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
					setSampleRate((int) StringUtil.parseDoubleEE(items[1]));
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
					// Runs even when no mixer matched, so a failed line still gets another setup
					// attempt.
					recordSample();
					return true;
				}
				if (cmd.equals("VOLUME") && items.length >= 2) {
					recorder.setVolume(StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if (cmd.equals("VOLUME?")) {
					message.add(StringUtil.formatDoubleEE(recorder.getVolume()));
					return true;
				}
				if (cmd.equals("HASVOLUME?")) {
					message.add(recorder.hasVolume() ? "1" : "0");
					return true;
				}
				if (cmd.equals("CHANNEL") && items.length >= 2) {
					setinputPort(items[1]);
					return true;
				}
				if (cmd.equals("CHANNEL?")) {
					message.add(inputPort.name());
					return true;
				}
				if (cmd.equals("POPUP")) {
					showPopup();
					return true;
				}
				if (cmd.equals("SAMPLING?")) {
					message.add(recorder.isRecording() ? "1" : "0");
					return true;
				}
				if (cmd.equals("OVERLOAD?")) {
					message.add(Integer.toString(overload));
					return true;
				}
				if (cmd.equals("SPEED?")) {
					message.add(Integer.toString(measurementSpeed));
					return true;
				}
				// The value is clamped to 1..20, so 50 becomes 20 and 0 becomes 1; recordConfig
				// then reopens the line with the new buffer size.
				if (cmd.equals("SPEED") && items.length >= 2) {
					int i=StringUtil.parseInt(items[1]);
					if(i<1) i=1;
					if(i>20) i=20;
					measurementSpeed=i;
					recorder.recordConfig();
					return true;					
				}
				if (cmd.equals("*IDN?")) {
					message.add(DeviceSoundcardInput.name());
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			return true;
		}

		// ActionListener timer
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}

	/**
	 * The passed interface is ignored; each call builds a new VirtualComm, which starts its own
	 * recorder and analyzer threads.
	 */
	@Override
	public CommInterface getCommInterface(CommInterface comm) {
		return new VirtualComm();
	}

	/**
	 * Sets VirtualInterface's shared idNoSeq counter back to zero.
	 */
	public static void resetForReload() {
		VirtualInterface.idNoSeq = 0;
	}
}
