/*
 * Simulates an instrument whose single "Log" reading sweeps exponentially between a low and a high
 * level and back, optionally with added noise. The inner VirtualComm stands in for a port: text
 * commands passed to write set the timing, levels and noise, and query commands queue formatted
 * replies in message. The outer class uses "VALUE?" as the polled value command, and that query
 * runs calculateOutput on the current wall-clock time. Settings live in VirtualComm, while the
 * number format and noise generator are outer fields that write reads.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.VirtualInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class VirtualLogGenerator extends DeviceInterface {  
    // The class instance unique strings
    private final static String idName = "HKJ,VirtualLogGenerator,";
    private final static String longName = "VirtualLogGenerator";
    private final static String handleName = "VLG";

	// Set minimum level
    private final double MIN_LEVEL = 1e-100;
    
	// Number format variable
	private NumberFormat nf;	
	
	// Interface access
	public static String name() { return idName; }
	public static String deviceName() { return longName; }
	public static String handleName() { return handleName; }
	public String getDeviceName() { return longName; };
	public String getDeviceId() { return idName; };
    
	// Constructor
	public VirtualLogGenerator(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Log", "", ValueFormat.formatD3));
		// English locale, no grouping and at most five decimals, so replies look like "1234.56789"
		// with a dot whatever the system locale is.
		nf=NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
		setHandleName(handleName);
	}

	/**
	 * Kept on the outer instance but replaced by the NOISE command inside VirtualComm.
	 */
	private NoiseInterface noiseGenerator = new NoiseWhite();
		
	// Virtual interface
	private class VirtualComm extends VirtualInterface {	
		/**
		 * Times are in milliseconds: upTime is the rising part of one cycle, downTime the falling
		 * part, and startTime an offset into the cycle.
		 */
		private long startTimeStamp = 0;
	    private long startTime = 0;
	    private long upTime = 30000;
	    private long downTime = 0;
	    private double maxLevel = 20000;
	    private double minLevel = 20;
	    private double noise = 0;
	    private boolean on = true;
		
		public String getName() { return "Virtual"; }

		public void open() {
			super.open();
			resetTime();
		}
		
		private synchronized void resetTime() {
			startTimeStamp = System.currentTimeMillis();
		}
		
		/**
		 * Returns minLevel*(maxLevel/minLevel)^(t/upTime) while rising, and the mirror image while
		 * falling. Example: levels 20 and 20000 with upTime 30000 and t=15000 give 20*1000^0.5,
		 * about 632.5. With downTime 0, t modulo upTime is always below upTime, so the falling
		 * branch is never reached.
		 */
		private double calculateRamp(long time) {
			time %= upTime + downTime;
			double v = 0;
			double fac = 10.0;
			if(time < upTime)
				v = minLevel*Math.pow(Math.pow(maxLevel/minLevel, fac/upTime), time/fac);
			else
				v = minLevel*Math.pow(Math.pow(maxLevel/minLevel, fac/downTime), (upTime+downTime-time)/fac);
			return v;
		}
		
		private double calculateOutput() {
			if(!on) return 0;
			// Elapsed milliseconds since the last resetTime, shifted by the start offset.
			double v = calculateRamp( System.currentTimeMillis() + startTime - startTimeStamp);
			if(noise > 0) 
				v += noiseGenerator.getValue()*noise;
			return v;
		}
		
		/**
		 * Clamps the duty cycle to 0..100 and the period to at least 1 ms, then splits the period
		 * in seconds into up and down milliseconds.
		 */
		private void setFrom(double period, double dutyCycle) {
			if(dutyCycle < 0)
				dutyCycle = 0;
			else if(dutyCycle > 100) 
				dutyCycle = 100;
			if(period < 0.001)
				period = 0.001;
			upTime = (long)(period*dutyCycle*10);
			downTime = (long)(period*(100.0-dutyCycle)*10);
			if(upTime==0 && downTime==0) {
				upTime = 1;
				downTime = 1;
			}
		}
		
		// Implement the actual command interface
		public synchronized boolean write(String msg) {
			// Upper-casing makes commands case-insensitive, and turning commas into dots accepts
			// decimal commas. Tokens are split on spaces or semicolons, and items[0] is the
			// command.
			msg = msg.trim().toUpperCase().replaceAll(",", ".");
			String[] items = msg.split("[ ;]");
			if(items.length==0) return true;
			try {	
				for(int i=0;i<items.length;i++) 
					items[i] = items[i].trim();
				String cmd = items[0];

				
				if(cmd.equals("VALUE?")) {
					message.add(nf.format(calculateOutput()));
					return true;
				}
				
				if(cmd.equals("TIME") && items.length>=3) {
					upTime = (long)(StringUtil.parseDoubleEE(items[1])*1000);
					downTime = (long)(StringUtil.parseDoubleEE(items[2])*1000);
					// Forces a non-zero cycle, because calculateRamp takes the time modulo
					// upTime+downTime and a long modulo zero throws.
					if(upTime==0 && downTime==0) {
						upTime = 1;
						downTime = 1;
					}
					return true;
				}
				
				if(cmd.equals("UPTIME") && items.length>=2) {
					upTime = (long)(StringUtil.parseDoubleEE(items[1])*1000);
					if(upTime==0 && downTime==0) {
						upTime = 1;
						downTime = 1;
					}
					return true;
				}
				
				if(cmd.equals("DOWNTIME") && items.length>=2) {
					downTime = (long)(StringUtil.parseDoubleEE(items[1])*1000);
					if(upTime==0 && downTime==0) {
						upTime = 1;
						downTime = 1;
					}
					return true;
				}
				
				if(cmd.equals("CYCLE") && items.length>=3) {
					setFrom(StringUtil.parseDoubleEE(items[1]), StringUtil.parseDoubleEE(items[2]));
					return true;
				}
				
				if(cmd.equals("FREQ") && items.length>=2) {
					// Keeps the current up fraction and changes only the period, which is the
					// reciprocal of the frequency.
					setFrom(1.0/StringUtil.parseDoubleEE(items[1]), ((double)upTime)/(upTime+downTime)*100);
					return true;
				}
				
				if(cmd.equals("PERIOD") && items.length>=2) {
					setFrom(StringUtil.parseDoubleEE(items[1]), ((double)upTime)/(upTime+downTime)*100);
					return true;
				}

				if(cmd.equals("DUTYCYCLE") && items.length>=2) {
					setFrom(((double)(upTime+downTime))/1000, StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				
				if(cmd.equals("NOISE") && items.length>=2) {
					noise = StringUtil.parseDoubleEE(items[1]);
					if(items.length>=3) {
						noiseGenerator = NoiseInterface.getGenerator(items[2]);
						if(noiseGenerator==null) {
							noiseGenerator = new NoiseWhite();
							return true;
						}
					}
					return true;
				}

				if(cmd.equals("ON") && items.length>=2) {
					on = StringUtil.parseDoubleEE(items[1]) > 0.5;
					resetTime();
					return true;
				}
				
				if(cmd.equals("LEVEL") && items.length>=3) {
					minLevel = StringUtil.parseDoubleEE(items[1]);
					maxLevel = StringUtil.parseDoubleEE(items[2]);
					// If the low level is under the floor it is raised to it, and a high level
					// under the floor is set equal to the low one, which gives a flat output.
					if(minLevel < MIN_LEVEL) minLevel = MIN_LEVEL;
					if(maxLevel < MIN_LEVEL) maxLevel = minLevel;
					return true;
				}
				
				if(cmd.equals("UPLEVEL") && items.length>=2) {
					maxLevel = StringUtil.parseDoubleEE(items[1]);
					if(minLevel < MIN_LEVEL) minLevel = MIN_LEVEL;
					if(maxLevel < MIN_LEVEL) maxLevel = minLevel;
					return true;
				}

				if(cmd.equals("DOWNLEVEL") && items.length>=2) {
					minLevel = StringUtil.parseDoubleEE(items[1]);
					if(minLevel < MIN_LEVEL) minLevel = MIN_LEVEL;
					if(maxLevel < MIN_LEVEL) maxLevel = minLevel;
					return true;
				}
				
				
				// Keeps the span and moves its centre. Example: 20..20000 with offset 1000 gives
				// -8990..10990, and the low end is then raised to MIN_LEVEL.
				if(cmd.equals("OFFSET") && items.length>=2) {
					double offset = StringUtil.parseDoubleEE(items[1]);
					double range = (maxLevel-minLevel);
					minLevel = offset-range/2;
					maxLevel = offset+range/2;
					if(minLevel < MIN_LEVEL) minLevel = MIN_LEVEL;
					if(maxLevel < MIN_LEVEL) maxLevel = minLevel;
					return true;
				}
				
				if(cmd.equals("RANGE") && items.length>=2) {
					double range = StringUtil.parseDoubleEE(items[1]);
					double offset = (maxLevel+minLevel)/2;
					minLevel = offset-range/2;
					maxLevel = offset+range/2;
					if(minLevel < MIN_LEVEL) minLevel = MIN_LEVEL;
					if(maxLevel < MIN_LEVEL) maxLevel = minLevel;
					return true;
				}
				
				if(cmd.equals("STARTTIME") && items.length>=2) {
					// Seconds are turned into milliseconds and wrapped into a single cycle.
					startTime = ((long)(StringUtil.parseDoubleEE(items[1])*1000))%(upTime+downTime);
					return true;
				}
				
				if(cmd.equals("STARTPHASE") && items.length>=2) {
					// Degrees as a fraction of the cycle, so 90 with a 30000 ms cycle gives 7500
					// ms.
					startTime = (long)(StringUtil.parseDoubleEE(items[1])/360*(upTime+downTime));
					return true;
				}
				

				// Query up and down times
				if(cmd.equals("TIME?")) {
					message.add(nf.format(upTime/1000.0) + " " + nf.format(downTime/1000.0));
					return true;
				}
				
				if(cmd.equals("UPTIME?")) {
					message.add(nf.format(upTime/1000.0));
					return true;
				}

				if(cmd.equals("DOWNTIME?")) {
					message.add(nf.format(downTime/1000.0));
					return true;
				}
				
				// Query cycle times
				if(cmd.equals("CYCLE?")) {
					double period = (upTime+downTime)/1000.0;
					// upTime is in ms and period in s, so upTime/(period*1000)*100 simplifies to
					// upTime/period*0.1 percent.
					double dutyCycle = (upTime/period)*0.1;
					message.add(nf.format(period) + " " + nf.format(dutyCycle));
					return true;
				}

				if(cmd.equals("FREQ?")) {
					message.add(nf.format(1000.0/(upTime+downTime)));
					return true;
				}

				if(cmd.equals("PERIOD?")) {
					message.add(nf.format((upTime+downTime)/1000.0));
					return true;
				}
				
				if(cmd.equals("DUTYCYCLE?")) {
					message.add(nf.format(((double)upTime)/(upTime+downTime)*100));
					return true;
				}
				
				if(cmd.equals("RANGE?")) {
					message.add(nf.format(maxLevel-minLevel));
					return true;
				}
				
				if(cmd.equals("OFFSET?")) {
					message.add(nf.format((maxLevel+minLevel)/2));
					return true;
				}
				
				if(cmd.equals("LEVEL?")) {
					message.add(nf.format(minLevel) + " " + nf.format(maxLevel));
					return true;
				}

				if(cmd.equals("UPLEVEL?")) {
					message.add(nf.format(maxLevel));
					return true;
				}

				if(cmd.equals("DOWNLEVEL?")) {
					message.add(nf.format(minLevel));
					return true;
				}

				if(cmd.equals("ON?")) {
					message.add((on?"1":"0"));
					return true;
				}
				if(cmd.equals("NOISE?")) {
					message.add(nf.format(noise) + " " +  noiseGenerator.getName());
					return true;
				}
				
				if(cmd.equals("STARTTIME?")) {
					message.add(nf.format(startTime/1000.0));
					return true;
				}
				
				if(cmd.equals("STARTPHASE?")) {
					message.add(nf.format(360.0*startTime/(upTime+downTime)));
					return true;
				}				

				if(cmd.equals("STARTLEVEL?")) {
					message.add(nf.format(calculateRamp(startTime)));
					return true;
				}				
				
				// Every path returns true. An unknown command or one with too few arguments adds
				// no reply and changes nothing.
				if(cmd.equals("*IDN?"))
					message.add(idName);				
				

			} catch (Exception e) {
				// Parse errors and missing tokens are only printed here, and write still reports
				// success.
				e.printStackTrace(System.out);
			}
			return true;
		}
	}
	
	// Initialize the channel information
	public synchronized void initColumns() {
		// Runs only once, because later calls see the list already built.
		if(valueNames != null) return;
		valueNames = new ArrayList<String>();
		valueNames.add("Log");
		
		// Define value query command
		askValueCommand = new SCPICommand(this, "VALUE?");
	}


	/**
	 * The cast requires the port to be the VirtualComm created by getCommInterface. Restarts the
	 * sweep from the start of the cycle plus the startTime offset.
	 */
	public void resetTime() {
		((VirtualComm)dt.cPort).resetTime();
	}

	/**
	 * The given interface is ignored and each call returns a new VirtualComm with default
	 * settings.
	 */
	public CommInterface getCommInterface(CommInterface ci) {
		return new VirtualComm();
	}

	// Make sw reload possible
	public static void resetForReload() {
		// Sets the static VirtualInterface.idNoSeq back to zero.
		VirtualInterface.idNoSeq = 0;
	}
}
