/*
 * Simulates a square-wave signal source whose communication port is an in-memory object. Text
 * written to VirtualComm.write is parsed into commands that either change the waveform settings or
 * add a formatted reply to message, which the device framework reads back. The output is computed
 * only when asked for, from the wall clock: milliseconds since the last reset, shifted by
 * startTime, are folded into one period of upTime+downTime and mapped to maxLevel or minLevel,
 * with optional scaled noise added. The outer class supplies the shared NumberFormat nf for
 * replies, registers the single "Square" column polled with VALUE?, and creates a fresh
 * VirtualComm whenever a port is requested.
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

public class VirtualSquareGenerator extends DeviceInterface {

	/**
	 * Returned as the reply to *IDN? and by name() and getDeviceId().
	 */
	private static final String idName = "HKJ,VirtualSquareGenerator,";
	private static final String longName = "VirtualSquareGenerator";
	private static final String handleName = "VQG";

	/**
	 * The class VirtualComm behaves like
	 * a serial interface to the comm class
	 */
	private class VirtualComm extends VirtualInterface {

		/** The time stamp the output timing is measured from */
		private long startTimeStamp = 0;
		/**
		 * Supplies the noise samples added to the output; NOISE can replace it by name, falling
		 * back to white noise when the name is not recognised.
		 */
		private NoiseInterface noiseGenerator = new NoiseWhite();
		/**
		 * Offset in milliseconds added to the elapsed time, which moves the point in the cycle
		 * where the wave starts; set by STARTTIME or STARTPHASE.
		 */
		private long startTime = 0;
		/**
		 * High and low durations in milliseconds; their sum is the period, so the defaults give an
		 * 11 s cycle that is high for its first 1 s.
		 */
		private long upTime = 1000;
		private long downTime = 10000;
		private double maxLevel = 10;
		private double minLevel = 0.0;
		private double noise = 0.0;
		/**
		 * When false the output is 0, whatever the levels and noise are.
		 */
		private boolean on=true;

		/** Open the port */
		public void open() {
			super.open();
			// Restarting the clock on open makes the wave begin at the start of its high phase,
			// shifted by startTime.
			resetTime();
		}

		private synchronized void resetTime() {
			startTimeStamp = System.currentTimeMillis();
		}

		/**
		 * Example: with upTime 1000 and downTime 10000, time 12500 folds to 1500, which is not
		 * below upTime, so minLevel is returned. The period must be nonzero or the modulo throws
		 * ArithmeticException.
		 */
		private double calculateSquare(long time) {
			time = time % (upTime+downTime);
			if(time < upTime) {
				return maxLevel;
			} else {
				return minLevel;
			}
		}
		
		private double calculateOutput(){
			if(!on)	return 0;

			double v = calculateSquare(System.currentTimeMillis()+startTime-startTimeStamp);
			if(noise>0) {
				v+=noiseGenerator.getValue()*noise;
			}
			return v;
		}
		
		/**
		 * Clamps dutyCycle into 0..100 and the period to at least 1 ms, then converts seconds to
		 * whole milliseconds; the long cast drops any fractional millisecond.
		 */
		private void setFrom(double period, double dutyCycle) {
			if(dutyCycle<0) 
				dutyCycle=0;
			else if (dutyCycle>100) 
				dutyCycle=100;
			if (period < 0.001)
				period = 0.001;
			upTime = (long)((period *dutyCycle/100.0 )*1000.0);
			downTime = (long)((period *(1-dutyCycle/100.0))*1000.0);
			if(upTime == 0 && downTime==0) upTime = downTime = 1;
		} 

		public synchronized boolean write(String msg) {
			// Upper-casing makes commands case-insensitive, and turning commas into dots lets
			// decimal commas parse, so arguments can be separated only by spaces or semicolons.
			msg = msg.trim().toUpperCase().replaceAll(",", ".");
			String items[] = msg.split("[ ;]");
			if(items.length ==0) return true;

			// Any parse failure is caught below and printed, and true is still returned; a command
			// that fails partway keeps whatever fields it had already set.
			try {
				for(int i=0; i<items.length; i++) items[i] = items[i].trim();
				String cmd = items[0];

				if(cmd.equals("VALUE?")) {
					message.add(nf.format(calculateOutput()));
					return true;
				}
				else if(cmd.equals("TIME")) {
					// A command with too few arguments drops out of its branch and reaches the
					// final return with no effect and no reply.
					if (items.length>=3) { 
						upTime = (long)(StringUtil.parseDoubleEE(items[1])*1000.0);
						downTime = (long)(StringUtil.parseDoubleEE(items[2])*1000.0);
						// Keeps the period nonzero for the later modulo and divisions by
						// upTime+downTime; for example, TIME 0 0 becomes 1 ms up and 1 ms down.
						if(upTime == 0 && downTime==0) upTime = downTime = 1;
						return true;
					}
				}
				else if(cmd.equals("UPTIME")) {
					if (items.length>=2) { 
						upTime = (long)(StringUtil.parseDoubleEE(items[1])*1000.0);
						if(upTime == 0 && downTime==0) upTime = downTime = 1;
						return true;
					}
				}
				else if(cmd.equals("DOWNTIME")) {
					if (items.length>=2) { 
						downTime = (long)(StringUtil.parseDoubleEE(items[1])*1000.0);
						if(upTime == 0 && downTime==0) upTime = downTime = 1;
						return true;
					}
				}
				else if(cmd.equals("CYCLE")) {
					if (items.length>=3) { 
						double period = StringUtil.parseDoubleEE(items[1]);
						double dutyCycle = StringUtil.parseDoubleEE(items[2]);
						setFrom(period, dutyCycle);
						return true;
					}
				}
				else if(cmd.equals("FREQ")) {
					if (items.length>=2) { 
						// FREQ and PERIOD take the current share of the period spent high and
						// change only the period.
						double period = 1/StringUtil.parseDoubleEE(items[1]);
						double dutyCycle = (double)upTime/(upTime+downTime)*100.0; 
						setFrom(period, dutyCycle);
						return true;
					}
				}
				else if(cmd.equals("PERIOD")) {
					if (items.length>=2) { 
						double period = StringUtil.parseDoubleEE(items[1]);
						double dutyCycle = (double)upTime/(upTime+downTime)*100.0; 
						setFrom(period, dutyCycle);
						return true;
					}
				}
				else if(cmd.equals("DUTYCYCLE")) {
					if (items.length>=2) { 
						double period = (upTime+downTime)/1000.0;
						double dutyCycle = StringUtil.parseDoubleEE(items[1]);
						setFrom(period, dutyCycle);
						return true;
					}
				}		           

				else if(cmd.equals("NOISE")) {
					if (items.length>=2) { 
						noise = StringUtil.parseDoubleEE(items[1]);
						if(items.length>=3) {
							noiseGenerator = NoiseInterface.getGenerator(items[2]);
							if(noiseGenerator==null) noiseGenerator = new NoiseWhite();
						}
						return true;
					}
				}
				else if(cmd.equals("ON")) {
					if (items.length>=2) { 
						// Any value above 0.5 switches the output on; every ON also restarts the
						// clock, so the wave restarts from startTime.
						on = StringUtil.parseDoubleEE(items[1]) > 0.5;
						resetTime();
						return true;
					}
				}
				else if(cmd.equals("LEVEL")) {
					if (items.length>=3) { 
						minLevel = StringUtil.parseDoubleEE(items[1]);
						maxLevel = StringUtil.parseDoubleEE(items[2]);
						return true;
					}
				}
				else if(cmd.equals("UPLEVEL")) {
					if (items.length>=2) { 
						maxLevel = StringUtil.parseDoubleEE(items[1]);
						return true;
					}
				}
				else if(cmd.equals("DOWNLEVEL")) {
					if (items.length>=2) { 
						minLevel = StringUtil.parseDoubleEE(items[1]);
						return true;
					}
				}
				else if(cmd.equals("OFFSET")) {
					if (items.length>=2) { 
						// OFFSET keeps the span and moves the centre; levels 0 and 10 with OFFSET
						// 2 become -3 and 7, while RANGE 4 keeps the centre and gives 3 and 7.
						double offset =StringUtil.parseDoubleEE(items[1]);
						double range = maxLevel-minLevel;
						minLevel = offset - (range/2.0);
						maxLevel = offset + (range/2.0);
						return true;
					}
				}
				else if(cmd.equals("RANGE")) {
					if (items.length>=2) { 
						double range =StringUtil.parseDoubleEE(items[1]);
						double offset = (maxLevel+minLevel)/2.0;
						minLevel = offset - (range/2.0);
						maxLevel = offset + (range/2.0);
						return true;
					}
				}				
				else if(cmd.equals("STARTTIME")) {
					if (items.length>=2) { 
						// Seconds become milliseconds reduced modulo the current period; 12.5 with
						// an 11000 ms period gives 1500. The value is not recomputed if the period
						// changes later.
						startTime = (long)(StringUtil.parseDoubleEE(items[1])*1000.0)%(upTime+downTime);
						return true;           
					}
				}
				else if(cmd.equals("STARTPHASE")) {
					if (items.length>=2) { 
						// Degrees are mapped onto the current period; 90 with an 11000 ms period
						// gives 2750 ms.
						startTime = (long)((StringUtil.parseDoubleEE(items[1])/360.0)*(upTime+downTime));
						return true;           
					}
				}

				else if(cmd.equals("TIME?")) {
					// Times are reported in seconds, the high time followed by the low time.
					message.add(nf.format((double)upTime/1000.0) +" "+nf.format((double)downTime/1000.0));
					return true;
				}
				else if(cmd.equals("UPTIME?")) {
					message.add(nf.format((double)upTime/1000.0));
					return true;
				}
				else if(cmd.equals("DOWNTIME?")) {
					message.add(nf.format((double)downTime/1000.0) );
					return true;
				}
				else if(cmd.equals("CYCLE?")) {
					double period = ((upTime+downTime)/1000.0);
					double dutyCycle = ((double)upTime/period)*0.1;
					message.add(nf.format(period) +" "+nf.format(dutyCycle));
					return true;
				}
				else if(cmd.equals("FREQ?")) {
					// Dividing 1000 by the period in milliseconds gives hertz; an 11000 ms period
					// reports 0.09091 after rounding to five decimals.
					message.add(nf.format(1000.0/(upTime+downTime)) );
					return true;
				}
				else if(cmd.equals("PERIOD?")) {
					message.add(nf.format((upTime+downTime)/1000.0) );
					return true;
				}
				else if(cmd.equals("DUTYCYCLE?")) {
					message.add(nf.format(((double)upTime/(upTime+downTime))*100.0) );
					return true;
				}   
				else if(cmd.equals("RANGE?")) {
					message.add(nf.format(maxLevel-minLevel) );
					return true;
				}
				else if(cmd.equals("OFFSET?")) {
					message.add(nf.format((maxLevel+minLevel)/2.0));
					return true;
				}
				else if(cmd.equals("LEVEL?")) {
					message.add(nf.format(minLevel) +" "+  nf.format(maxLevel) );
					return true;
				}
				else if(cmd.equals("UPLEVEL?")) {
					message.add(nf.format(maxLevel) );
					return true;
				}
				else if(cmd.equals("DOWNLEVEL?")) {
					message.add(nf.format(minLevel));
					return true;
				}
				else if(cmd.equals("ON?")) {
					message.add(on ? "1" : "0" );
					return true;
				}
				else if(cmd.equals("NOISE?")) {
					message.add(nf.format(noise) +" "+ noiseGenerator.getName());
					return true;
				}
				else if(cmd.equals("STARTTIME?")) {
					message.add(nf.format((double)startTime/1000.0) );
					return true;           
				}
				else if(cmd.equals("STARTPHASE?")) {
					// Inverse of STARTPHASE; 2750 ms in an 11000 ms period reports 90.
					message.add(nf.format((360.0*(double)startTime)/(upTime+downTime)) );
					return true;           
				}

				else if(cmd.equals("*IDN?")) {
					message.add( idName );
				}

			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

			return true;
		}
	}

	/**
	 * Shared by every port this device creates; the English locale gives a dot decimal separator,
	 * and with grouping turned off replies contain no thousands separators.
	 */
	private NumberFormat nf;
	
	public VirtualSquareGenerator(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Square","", ValueFormat.formatD3 )); 
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
		setHandleName(handleName);
	}

	public static String name() {
		return idName;
	}
	public static String deviceName() {
		return longName;
	}
	
	public static String handleName() {
		return handleName;
	}
	
	public String getDeviceName() {
		return longName;
	}


	public String getDeviceId() {
		return idName;
	}

	public synchronized void initColumns() {
		// Builds the column list only once; later calls keep the existing list and poll command.
		if (valueNames!=null)
			return;
		valueNames = new ArrayList<String>();
		valueNames.add("Square");
		askValueCommand = new SCPICommand(this,"VALUE?");
	}


	/**
	 * Restarts the waveform clock of this device's port; the cast assumes that port was made by
	 * getCommInterface.
	 */
	public void resetTime() {
		((VirtualComm)dt.cPort).resetTime();
	}

	public CommInterface getCommInterface(CommInterface ci) {
		// Each call returns a new port with the default waveform settings.
		return new VirtualComm();
	}
	public static void resetForReload() {
		VirtualInterface.idNoSeq=0;
	}

}
