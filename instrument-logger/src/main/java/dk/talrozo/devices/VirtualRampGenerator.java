/*
 * Simulates a ramp signal source that needs no hardware. The outer device class registers one
 * "Ramp" value column, which is polled with VALUE?. Its comm port is an inner VirtualComm that
 * parses the text commands written to it and queues the replies. Each reading is computed on
 * demand from the wall-clock time since the last open or ON command, plus a settable start offset.
 * The level rises linearly from the low to the high level over upTime ms and falls back over
 * downTime ms, and noise scaled by the noise amplitude is optionally added. When switched off the
 * output is 0.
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

/** This defines a object consisting of a device driver part (ie. parsing of inputs)  
 *  and a comm part ie. level generator
 */
public class VirtualRampGenerator extends DeviceInterface
{
    /** Device specific name */
    private final static String   idName = "HKJ,VirtualRampGenerator,";
	private final static String   longName="VirtualRampGenerator";
	private final static String   handleName="VRG";
	/**
	 * Built in the constructor and used by the comm part for every numeric reply.
	 */
	private NumberFormat nf;
	/**
	 * Shared with VirtualComm and replaced by the NOISE command when a generator name is given; a
	 * name that yields null falls back to white noise.
	 */
	private NoiseInterface   noiseGenerator=new NoiseWhite();
    
    /** Internal class to handle communication separate from Proper device functions */
    private class VirtualComm extends VirtualInterface
    {
        /**
         * Wall-clock ms captured by resetTime; the waveform is driven by the time elapsed since
         * this stamp.
         */
        private long    startTimeStamp=0;
        /**
         * Offset in ms into the cycle that is added to the elapsed time, so output begins at a
         * chosen point of the ramp; set by STARTTIME, STARTPHASE and STARTLEVEL.
         */
        private long    startTime=0;
        
        /**
         * upTime plus downTime is the period; with the defaults 30000 and 0 the signal rises over
         * 30 s and then drops back at once.
         */
        private long    upTime=30000;  // ms
        private long    downTime=0;    // ms
        
        /**
         * Output sweeps between minLevel and maxLevel; OFFSET and RANGE rewrite both limits to
         * move the centre or change the width.
         */
        private double   maxLevel=10.0; // Full Scale 10V
        private double   minLevel=0.0;
        private double   noise=0.0;
        private boolean  on=true;
    	
		public String getName() { return "Virtual"; }
		
		public void open()
		{
			super.open();
			// Timing restarts whenever the port is opened, so output begins at startTime.
			resetTime();
		}
		
		private synchronized void resetTime()
		{
			startTimeStamp=System.currentTimeMillis();
		}
		
		private double calculateRamp(long time)
		{
			// Folds the time into one period. Example: upTime 30000 and downTime 10000 turn time
			// 45000 into 5000, which lies on the rising part.
			time%=(upTime+downTime);
			
			double v=0.0;
			double range=maxLevel-minLevel;
			if (time<upTime) // Ramp up
			{
				// Linear rise: with levels 0..10 and upTime 30000, time 15000 gives 5.0.
				v=minLevel+range*time/upTime;
			}
			else
			{
				// Linear fall from maxLevel: time 35000 with upTime 30000, downTime 10000 and
				// levels 0..10 gives 10-10*5000/10000 = 5.0.
				v=maxLevel-range*(time-upTime)/downTime;
			}
			return v;
		}
		
		/**
		 * Inverse of calculateRamp: finds the time in the cycle at which the chosen slope passes
		 * the level and stores it in startTime.
		 */
		private void setStartTimefromLevel(double level,boolean up)
		{
			double range=maxLevel-minLevel;
			if (up)
			{
				// Maps the level linearly onto 0..upTime and clamps it, so a level outside the
				// range starts at an end. Example: levels 0..10, upTime 30000 and level 2.5 give
				// 7500 ms.
				long time=(long)((level-minLevel)*upTime/range);
				if (time<0) time=0;
				else if (time>upTime) time=upTime;
				startTime=time;
			}
			else
			{
				// The falling part maps onto upTime..upTime+downTime. Level 2.5 with levels 0..10,
				// upTime 30000 and downTime 10000 gives 7500+30000 = 37500 ms.
				long time=(long)((maxLevel-level)*downTime/range)+upTime; // NB: Starts at upTime
				if (time<upTime) time=upTime;
				else if (time>upTime+downTime) time=upTime+downTime;
				startTime=time;
			}
		}
        
		private double calculateOutput()
		{
			if (!on) return 0.0; // Off output 0.0
			
			// Elapsed ms since the last resetTime plus the start offset; calculateRamp folds this
			// into a period.
			double v=calculateRamp(System.currentTimeMillis()+startTime-startTimeStamp);
			
			if (noise>0.0) v+=noiseGenerator.getValue()*noise;
			
			return v;
		}
		
		/**
		 * Converts a period in seconds and a duty cycle in percent into upTime and downTime in ms.
		 * Example: period 2 and duty 25 give upTime 500 and downTime 1500.
		 */
		private void setFrom(double period,double dutyCycle)
		{
			if (dutyCycle<0) dutyCycle=0.0;
			else if (dutyCycle>100) dutyCycle=100.0;
			if(period<0.001) period=0.001;   // Time in S
			
			upTime=  (long)(period*( dutyCycle/100.0     )*1000.0);
			downTime=(long)(period*((1.0-dutyCycle/100.0))*1000.0);
			if(upTime==0&&downTime==0)
			{
				upTime=1;
				downTime=1;
			}
		}
		
        public synchronized boolean write(String msg)
        {
        	double period,dutyCycle;
            // Commands become case-insensitive and a decimal comma turns into a dot, so both
            // number styles parse; a comma can therefore never act as a separator.
            msg=msg.trim().toUpperCase().replaceAll(",", ".");
            String [] items=msg.split("[ ;]"); // Get all elements delimeted by space or ;
            if(items.length==0) return true;
            
            try
            {
	            for(int i=0;i<items.length;i++) items[i]=items[i].trim();
	            
	            // The first token selects the command and the rest are numeric arguments; a
	            // command with too few arguments matches no branch and does nothing.
	            String cmd=items[0];
	            
	            if(cmd.equals("VALUE?"))
	            {
	            	// Queries queue their reply text in message rather than returning it.
	            	message.add(nf.format(calculateOutput()));
	            }
	            else if(cmd.equals("TIME")&&items.length>=3)
	            {
	            	// Arguments are seconds, stored as ms; if both times end up 0 they become 1 ms
	            	// each, so the period used in the modulo is never zero.
	            	upTime=(long)(StringUtil.parseDoubleEE(items[1])*1000.0);
	            	downTime=(long)(StringUtil.parseDoubleEE(items[2])*1000.0);
	            	if(upTime==0&&downTime==0)
	            	{
	            		upTime=1;
	            		downTime=1;
	            	}
	            }
	            else if(cmd.equals("UPTIME")&&items.length>=2)
	            {
	            	upTime=(long)(StringUtil.parseDoubleEE(items[1])*1000.0);
	            	if(upTime==0&&downTime==0)
	            	{
	            		upTime=1;
	            		downTime=1;
	            	}
	            }
	            else if(cmd.equals("DOWNTIME")&&items.length>=2)
	            {
	            	downTime=(long)(StringUtil.parseDoubleEE(items[1])*1000.0);
	            	if(upTime==0&&downTime==0)
	            	{
	            		upTime=1;
	            		downTime=1;
	            	}
	            }
	            else if(cmd.equals("CYCLE")&&items.length>=3)
	            {
            		period=   StringUtil.parseDoubleEE(items[1]);
            		dutyCycle=StringUtil.parseDoubleEE(items[2]); // In range 0-100
            		setFrom(period,dutyCycle);
	            }
	            else if(cmd.equals("FREQ")&&items.length>=2)
	            {
	            	// FREQ changes only the period and recomputes the duty from the present split.
	            	// Example: upTime 30000 and downTime 0 give duty 100, so FREQ 2 yields upTime
	            	// 500 and downTime 0.
	            	period=   1.0/StringUtil.parseDoubleEE(items[1]);
            		dutyCycle=((double)upTime)/(upTime+downTime)*100.0; // In range 0-100
            		
            		setFrom(period,dutyCycle);
	            }
	            else if(cmd.equals("PERIOD")&&items.length>=2)
	            {
	            	period=   StringUtil.parseDoubleEE(items[1]);
            		dutyCycle=((double)upTime)/(upTime+downTime)*100.0;
            		setFrom(period,dutyCycle);
	            }
	            else if(cmd.equals("DUTYCYCLE")&&items.length>=2)
	            {
	            	// DUTYCYCLE keeps the present period: a 40 s period with DUTYCYCLE 75 gives
	            	// upTime 30000 and downTime 10000.
	            	period=   ((double)(upTime+downTime))/1000.0;
            		dutyCycle=StringUtil.parseDoubleEE(items[1]); // In range 0-100
	            	setFrom(period,dutyCycle);
	            }
	            else if(cmd.equals("NOISE")&&items.length>=2)
	            {
	            	// The first argument is the amplitude; an optional second argument selects the
	            	// generator by name.
	            	noise=StringUtil.parseDoubleEE(items[1]);
	            	if(items.length>=3)
	            	{
	            		noiseGenerator=NoiseInterface.getGenerator(items[2]);
	            		if(noiseGenerator==null) noiseGenerator=new NoiseWhite();
	            	}
	            }
	            else if(cmd.equals("ON")&&items.length>=2)
	            {
	            	// Any value above 0.5 switches the output on; the timing restarts in either
	            	// case.
	            	on= StringUtil.parseDoubleEE(items[1])>0.5;
	            	resetTime();
	            }
	            else if(cmd.equals("LEVEL")&&items.length>=3)
	            {
	            	minLevel= StringUtil.parseDoubleEE(items[1]);
	                maxLevel= StringUtil.parseDoubleEE(items[2]);
	            }
	            else if(cmd.equals("UPLEVEL")&&items.length>=2)
	            {
	                maxLevel= StringUtil.parseDoubleEE(items[1]);
	            }
	            else if(cmd.equals("DOWNLEVEL")&&items.length>=2)
	            {
	            	minLevel= StringUtil.parseDoubleEE(items[1]);
	            }
	            else if(cmd.equals("OFFSET")&&items.length>=2)
	            {
	            	// Moves the centre and keeps the span: levels 0..10 with OFFSET 2 become
	            	// -3..7.
	            	double offset= StringUtil.parseDoubleEE(items[1]);
	            	double range=maxLevel-minLevel;
	            	minLevel=offset-range/2.0;
	            	maxLevel=offset+range/2.0;
	            }
	            else if(cmd.equals("RANGE")&&items.length>=2)
	            {
	            	// Keeps the centre: levels 0..10 with RANGE 4 become 3..7.
	            	double range= StringUtil.parseDoubleEE(items[1]);
	            	double offset=(maxLevel+minLevel)/2;
	            	minLevel=offset-range/2.0;
	            	maxLevel=offset+range/2.0;
	            }
	            else if(cmd.equals("STARTTIME")&&items.length>=2)
	            {
	            	// Seconds are converted to ms and folded into one period.
	            	startTime=(long)(StringUtil.parseDoubleEE(items[1])*1000.0)%(upTime+downTime); // Time offset
	            }
	            else if(cmd.equals("STARTPHASE")&&items.length>=2)
	            {
	            	// Degrees become a fraction of the period: 90 with a 40000 ms period gives
	            	// 10000 ms.
	            	startTime=(long)(StringUtil.parseDoubleEE(items[1])/360.0*(upTime+downTime)); // Phase offset
	            }
	            else if(cmd.equals("STARTLEVEL")&&items.length>=2)
	            {
	            	double level=StringUtil.parseDoubleEE(items[1]);
	            	// An optional second argument above 0 selects the rising slope and anything
	            	// else the falling one; with no second argument the rising slope is used.
	            	boolean up=(items.length==2)||StringUtil.parseDoubleEE(items[2])>0.0; // Default up
	            	setStartTimefromLevel(level,up);
	            }
	            else if(cmd.equals("TIME?"))
	            {
	            	message.add(nf.format(upTime/1000.0)+" "+nf.format(downTime/1000.0));
	            }
	            else if(cmd.equals("UPTIME?"))
	            {
	            	message.add(nf.format(upTime/1000.0));
	            }
	            else if(cmd.equals("DOWNTIME?"))
	            {
	            	message.add(nf.format(downTime/1000.0));
	            }
	            else if(cmd.equals("CYCLE?"))
	            {
	            	period=   (upTime+downTime)/1000.0;
            		// upTime in ms divided by the period in s, times 0.1, gives the percentage:
            		// upTime 30000 and a 40 s period give 75.
            		dutyCycle=((double)upTime)/period*0.1; // In range 0-100
	            	message.add(nf.format(period)+" "+nf.format(dutyCycle));
	            }
	            else if(cmd.equals("FREQ?"))
	            {
	            	message.add(nf.format(1000.0/(upTime+downTime)));
	            }
	            else if(cmd.equals("PERIOD?"))
	            {
	            	message.add(nf.format((upTime+downTime)/1000.0));
	            }
	            else if(cmd.equals("DUTYCYCLE?"))
	            {
	            	message.add(nf.format(((double)upTime)/(upTime+downTime)*100.0));// Is returned in range 0-100
	            }
	            else if(cmd.equals("RANGE?"))
	            {
            		message.add(nf.format(maxLevel-minLevel));
	            }
	            else if(cmd.equals("OFFSET?"))
	            {
            		message.add(nf.format((maxLevel+minLevel)/2.0));
	            }
	            else if(cmd.equals("LEVEL?"))
	            {
            		message.add(nf.format(minLevel)+" "+nf.format(maxLevel));
	            }
	            else if(cmd.equals("UPLEVEL?"))
	            {
            		message.add(nf.format(maxLevel));
	            }
	            else if(cmd.equals("DOWNLEVEL?"))
	            {
	            	message.add(nf.format(minLevel));
	            }
	            else if(cmd.equals("ON?"))
	            {
            		message.add(on?"1":"0");
	            }
	            else if(cmd.equals("NOISE?"))
	            {
            		message.add(nf.format(noise)+" "+noiseGenerator.getName());
	            }
	            else if(cmd.equals("STARTTIME?"))
	            {
            		message.add(nf.format(startTime/1000.0));
	            }
	            else if(cmd.equals("STARTPHASE?"))
	            {
            		message.add(nf.format(360.0*startTime/(upTime+downTime)));
	            }
	            else if(cmd.equals("STARTLEVEL?"))
	            {
            		// Reports the level at the start offset, not the present output.
            		message.add(nf.format(calculateRamp(startTime)));
	            }
	            else if(cmd.equals("*IDN?"))
	            {
            		message.add(idName);
	            }
	            
	            return true; // Unknown commands are ignored
            }
            catch(Exception e) { e.printStackTrace(System.out); }
            return true;
        }
    }
    
    public VirtualRampGenerator(ManageDeviceDefinitions.DeviceDefinition def)
    {
        super(def);
        // Registers the display format of the single Ramp value.
        valueFormats.add(new ValueFormat("Ramp","",ValueFormat.formatD3));
        
        nf=NumberFormat.getNumberInstance(Locale.ENGLISH); // Only . and no space
    	nf.setGroupingUsed(false);
    	// Replies carry at most five fraction digits.
    	nf.setMaximumFractionDigits(5);
    	
    	setHandleName(handleName);
    }
    
    public static String name() { return idName; }
    public static String deviceName() { return longName; } 
    public static String handleName() { return handleName; } 
    
    public String getDeviceName() { return longName; } 
    public String getDeviceId() { return idName; }
    
    public synchronized void initColumns()// synchronize against parallel exec
    {
        // Columns are built only once; later calls return early.
        if (valueNames!=null)
            return;
        
        valueNames=new ArrayList<String>();
        valueNames.add("Ramp");
        
        // Polling sends VALUE?, which VirtualComm answers with the computed output at that moment.
        askValueCommand=new SCPICommand(this, "VALUE?");
    }
    
    /**
     * Requires dt.cPort to be the VirtualComm made by getCommInterface; any other port type fails
     * the cast.
     */
    public void resetTime()
    {
    	((VirtualComm)dt.cPort).resetTime();
    }
    
    /**
     * The given interface is ignored; every call returns a fresh simulated port with default
     * settings.
     */
    public CommInterface getCommInterface(CommInterface ci)
    {
        return new VirtualComm();
    }
    
    public static void resetForReload()
    {
        // Resets the static idNoSeq counter of VirtualInterface.
        VirtualInterface.idNoSeq=0;
    }
}
