/*
 * Plays an alarm sound on its own thread. A static play call builds an AudibleAlarm and starts it;
 * run then synthesizes one tone burst into a byte buffer with one of three generators and writes
 * it to a sound line, repeating it with pauses for the given cycles. Every running alarm sits in a
 * shared static list, which lets stopAllSound and isAnyPlaying reach alarms from other threads.
 * stopSound works by zeroing the repeat count and closing the line, and the pause loop checks
 * both.
 */
package dk.talrozo.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudibleAlarm extends Thread {
	/**
	 * Copy-on-write, so other threads can iterate it while alarm threads add and remove
	 * themselves.
	 */
	static List<AudibleAlarm> playingAlarams = new CopyOnWriteArrayList<AudibleAlarm>();
	/**
	 * With 8-bit signed mono samples, one byte holds one sample.
	 */
	private static final int SAMPLE_RATE = 16384; // Hertz 
	private int samples = 0;

	private byte[] toneBuffer = null;
	private SourceDataLine line;
	private volatile int alarmSoundRepeat = 0;

	private final AudioFormat audioFormat;
	private volatile boolean playing = false;
	private int playTime = 0, pauseTime = 0, cycles = 0, audioLevel;
	private AlarmSound alarmSound;
	/**
	 * Slides from 300 to 800 Hz over 400 ms, with no second segment.
	 */
	private static AlarmSound defaultAlarmSound = new AlarmSound('s',300,800,400,0);
	
	public static class AlarmSound {
		char generator; // 'd':dualTone,'s':slidingTone,'u':slidedUpDown
		int f1,f2,ms1,ms2; // f1,ms1:start freq and time, f2ms2:end freq and time, ms2 might be zero
		public AlarmSound(char generator, int f1, int f2, int ms1, int ms2) {
			this.generator=generator; this.f1=f1; this.f2=f2; this.ms1=ms1; this.ms2=ms2;
		}
		public String toString() {
			return generator+":"+f1+"-"+ms1+" / "+f2+"-"+ms2; 
		}
	}
	
	public static void setDefaultSound(char generator, int f1, int f2, int ms1, int ms2) {
		defaultAlarmSound = new AlarmSound(generator,f1,f2,ms1,ms2);
	}
	/**
	 * playTime and pauseTime are milliseconds; audioLevel must lie in 0..100 or setVolume throws.
	 */
	public static AudibleAlarm play(int audioLevel, int playTime, int pauseTime, int cycles,AlarmSound alarmSound) {
		AudibleAlarm aa = new AudibleAlarm(audioLevel,playTime,pauseTime,cycles,alarmSound);
		aa.start();
		return aa;
	}	
	public static AudibleAlarm play(int audioLevel, int playTime, int pauseTime, int cycles) {
		return AudibleAlarm.play(audioLevel,playTime,pauseTime,cycles,defaultAlarmSound);
	}
	/**
	 * Plays the default sound once at full level for 2 ms, which is 16384*2/1000 = 32 samples.
	 */
	public static AudibleAlarm play() {
		return AudibleAlarm.play(100,2,0,1);
	}
	
	private AudibleAlarm(int audioLevel, int playTime, int pauseTime, int cycles,AlarmSound alarmSound) {
		this.audioFormat = new AudioFormat(SAMPLE_RATE, 8, 1, true, true);
		this.audioLevel = audioLevel;
		this.playTime=playTime; 
		this.pauseTime=pauseTime;
		this.cycles=cycles;
		this.alarmSound=alarmSound;
	}	
	
	/**
	 * Alternates f1 for ms1 and f2 for ms2. A segment ends only after its time has passed and the
	 * sine is near zero (|v|<0.1), so each switch lands near a zero crossing.
	 */
	private void createDualTone(AlarmSound as) {
		double time = 0; // time in seconds of current sample
		double p1 = 1.0/as.f1; // period for f1 in seconds
		double p2 = 1.0/as.f2; // period for f2 in seconds
		double dt = 1.0/SAMPLE_RATE; // Time delta for each sample
		double ft1 = as.ms1/1000.0;
		double ft2 = as.ms2/1000.0;
		boolean xf1 = true;
		for (int i=0; i<samples; i++) {			
			double v = 0.0;
			if (xf1) {
				v = Math.sin(2 * Math.PI * time/p1);
				if (time>ft1 && Math.abs(v)<0.1) { time = 0; xf1=!xf1; }
			} else {
				v = Math.sin(2 * Math.PI * time/p2);
				if (time>ft2 && Math.abs(v)<0.1) { time = 0; xf1=!xf1; }
			}
			time+=dt;
			toneBuffer[i] = (byte) (v * 127);
		}
	}
	private void createSlidingTone(AlarmSound as) {
		double time = 0; // time in seconds of current sample
		double p1 = 1.0/as.f1;
		double p2 = 1.0/as.f2;
		double dp = (p2-p1);
		double dt = 1.0/SAMPLE_RATE; // Time for each sample
		double ft1 = as.ms1/1000.0;
		double ft2 = as.ms2/1000.0;
		boolean xf1 = true;
		for (int i=0; i<samples; i++) {			
			double v = 0.0;
			if (xf1) { // Sweep from f1 to f2
				// The period moves linearly from p1 at time 0 to p2 at ft1; with the default
				// 300/800 Hz, halfway at 0.2 s the period is (3.33+1.25)/2, about 2.29 ms.
				v = Math.sin(2 * Math.PI * time/(p1+dp*time/ft1));
				if (time>ft1 && Math.abs(v)<0.1) { time = 0; xf1=!xf1; }
			} else {
				// The second segment is ms2 of silence; with ms2 0 it lasts a single sample,
				// because time is already dt, above 0, at the next check.
				if (time>ft2) { time = 0; xf1=!xf1; }					
			}
			time+=dt;
			toneBuffer[i] = (byte) (v * 127);						
		}
	}
	
	private void createUpDownTone(AlarmSound as) {
		double time = 0; // time in seconds of current sample
		double p1 = 1.0/as.f1;
		double p2 = 1.0/as.f2;
		double dp = (p2-p1);
		double dt = 1.0/SAMPLE_RATE; // Time for each sample
		double ft1 = as.ms1/1000.0;
		double ft2 = as.ms2/1000.0;
		boolean xf1 = true;
		for (int i=0; i<samples; i++) {			
			double v = 0.0;
			if (xf1) { // Sweep from f1 to f2
				v = Math.sin(2 * Math.PI * time/(p1+dp*time/ft1));
				if (time>ft1 && Math.abs(v)<0.1) { time = 0; xf1=!xf1; }
			} else {
				v = Math.sin(2 * Math.PI * time/(p2-dp*time/ft2));
				if (time>ft2) { time = 0; xf1=!xf1; }					
			}
			time+=dt;
			toneBuffer[i] = (byte) (v * 127);						
		}
	}	
	
	public void setVolume(int volume) {
		// Before setup opens a line, the level is not stored; run applies audioLevel again on
		// every cycle.
		if (line==null) return;
		if (volume<0 || volume>100) {
			throw new IllegalArgumentException("Volume not valid: " + volume);
		}
	      audioLevel = volume;
	      FloatControl volumeControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
	      // Maps 0..100 onto a master gain of -50..0 dB with integer division, e.g. 100 gives 0
	      // and 61 gives -20.
	      volume = (volume/2)-50;
	      volumeControl.setValue(volume);

	}
	
	void setup() throws LineUnavailableException {
		toneBuffer = null; 					
		// With f1 zero, toneBuffer stays null and run stops before playing.
		if (alarmSound.f1==0) return;
			
		samples = SAMPLE_RATE*playTime/1000;
		toneBuffer = new byte[samples];
		switch (alarmSound.generator) {
		case 's':
			createSlidingTone(alarmSound);
			break;
		case 'u':
			createUpDownTone(alarmSound);
			break;
		default:
			createDualTone(alarmSound);
		}
		line  = AudioSystem.getSourceDataLine(audioFormat);
		// A buffer of SAMPLE_RATE bytes holds one second at one byte per sample.
		line.open(audioFormat,SAMPLE_RATE);
	}
	public static void stopAllSound() {
		for(AudibleAlarm aa : playingAlarams) aa.stopSound();
	}

	public static boolean isAnyPlaying() {
		for(AudibleAlarm aa : playingAlarams) 
			if (aa.isPlaying()) return true;
		return false;
	}
	
	public void stopSound() {
		synchronized (this) { alarmSoundRepeat = 0; }
		if (line!=null) line.close();
	}	
	public boolean isPlaying() {
		return playing;
	}
	public void run() {
		// Returns before registering, so such an alarm never counts as playing.
		if (playTime==0 || alarmSound.f1==0 || alarmSound.f2==0) return;
		playingAlarams.add(this);
		try {
			playing = true;
			try {
				setup();
				alarmSoundRepeat = cycles;
				if (toneBuffer==null) return;
				do {
					// The counter only decreases while positive, so cycles of 0 or less still
					// plays once, and cycles 3 plays three bursts with two pauses.
					synchronized (this) { if (alarmSoundRepeat>0) alarmSoundRepeat--; }
					line.start();
					setVolume(audioLevel);
					line.write(toneBuffer, 0, toneBuffer.length); // Writing waits until all is sent
					line.drain();

					// Wait only in "chunks" e.g. 200ms, to be able to stop sound and "feature" to let another thread modify
					int pt = pauseTime;
					// No pause follows the last burst, because the counter is 0 by then; a
					// stopSound call ends the wait within 200 ms.
					while (pt>200 && alarmSoundRepeat>0 && line.isOpen()) {Thread.sleep(200); pt-=200; } 
					if (pt>0 && alarmSoundRepeat>0 && line.isOpen()) Thread.sleep(pt);		
				} while (alarmSoundRepeat>0);
				line.close();
			} catch (LineUnavailableException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			// Also runs on the early return for a null buffer, so the list never keeps a finished
			// alarm.
			playing = false;
			playingAlarams.remove(this);
		}
	}
}
