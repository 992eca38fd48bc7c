/*
 * Simulates a sine signal source that needs no hardware, built the same way as the ramp generator.
 * The outer device class exposes one "Sine" column polled with VALUE?, and an inner VirtualComm
 * port parses written text commands and queues the replies. The wave is held as cycleTime, range
 * (peak to peak) and offset (centre), and min/max level commands are converted to and from these.
 * Each reading comes from the wall-clock time since the last open or ON, plus startTime, with
 * optional scaled noise from the shared generator added.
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
 *  and a comm part ie. level generator sine
 */
public class VirtualSinusGenerator extends DeviceInterface
{
    /** Device specific name */
    private final static String   idName = "HKJ,VirtualSinusGenerator,";
	private final static String   longName="VirtualSinusGenerator";
	private final static String   handleName="VSG";
	/**
	 * Formats every numeric reply; it is set up in the constructor.
	 */
	private NumberFormat nf;
	/**
	 * Shared with VirtualComm; the NOISE command replaces it, falling back to white noise when the
	 * lookup yields null.
	 */
	private NoiseInterface   noiseGenerator=new NoiseWhite();
    
    /** Internal class to handle communication separate from Proper device functions */
    private class VirtualComm extends VirtualInterface
    {
        private long    startTimeStamp=0;
        /**
         * Offset in ms into the cycle that is added to the elapsed time; set by the STARTTIME,
         * STARTPHASE and STARTLEVEL commands.
         */
        private long    startTime=0;
        
        /**
         * Period in ms; with the defaults the wave has a 10 s period and swings ±10 around 0.
         */
        private long    cycleTime=10000;  // ms
        
        private double   range=20.0;   // Full Scale +-10V
        private double   offset=0.0;
        private double   noise=0.0;
        private boolean  on=true;
        
		public void open()
		{
			super.open();
			// Timing restarts on every open, so the wave begins at startTime.
			resetTime();
		}
		
		private synchronized void resetTime()
		{
			startTimeStamp=System.currentTimeMillis();
		}
		
		private double calculateSine(long time)
		{
			// Folds the time into one period and turns the fraction into an angle. Example:
			// cycleTime 10000 and time 2500 give sin(PI/2) = 1, so the output is 10 with range 20
			// and offset 0.
			time%=cycleTime;
			double s=Math.sin(((double)time)/cycleTime*2*Math.PI); // -1->1
			return s*range/2.0+offset;
		}
		
		/**
		 * Inverse of calculateSine for the chosen slope; the phase is stored as ms in startTime.
		 */
		private void setStartTimefromLevel(double level,boolean up)
		{
			level=level-offset; // Offset incorporated
			// Scales to -1..1 before taking asin: level 5 with range 20 and offset 0 gives
			// asin(0.5) = PI/6.
			double p=Math.asin(level*2.0/range); // -PI/2->+PI/2 
			if(p<0.0) p+=2*Math.PI; // Now 0 -> 2*PI
			
			if(up)
			{
				// The rising slope spans angles 0..PI/2 and 3PI/2..2PI; PI/6 from the example
				// stays, giving 833 ms for a 10 s cycle.
				if(p>Math.PI/2&&p<3*Math.PI/2) p+=Math.PI; // Move onto rising slope
			}
			else
			{
				// The reflection 3PI-p keeps the sine value and lands on the falling slope: PI/6
				// becomes 17PI/6, which wraps below to 5PI/6, or 4166 ms for a 10 s cycle.
				if(p<Math.PI/2||p>3*Math.PI/2) p=3*Math.PI-p; // Move onto falling slope PI/2 - 3PI/2
			}
			if(p>2*Math.PI) p-=2*Math.PI; // Within 2PI
			
			// Converts the angle to ms as a fraction of a full turn, truncated.
			long time=(long)(p*cycleTime/2.0/Math.PI);
			startTime=time;
		}
        
		private double calculateOutput()
		{
			if(!on) return 0.0; // Off output 0.0
			
			// Elapsed ms since the last resetTime plus the start offset; noise below is added only
			// while the output is on.
			double v=calculateSine(System.currentTimeMillis()+startTime-startTimeStamp);
			if(noise>0.0) v+=noiseGenerator.getValue()*noise;
			
			return v;
		}
		
        public synchronized boolean write(String msg)
        {
            // Commands become case-insensitive and a decimal comma turns into a dot, so commas
            // never separate arguments.
            msg=msg.trim().toUpperCase().replaceAll(",", ".");
            String [] items=msg.split("[ ;]"); // Get all elements delimeted by space or ;
            if(items.length==0) return true;
            
            try
            {
	            for(int i=0;i<items.length;i++) items[i]=items[i].trim();
	            
	            // The first token selects the command; a command with too few arguments matches no
	            // branch and changes nothing.
	            String cmd=items[0];
	            
	            if(cmd.equals("VALUE?"))
	            {
	            	message.add(nf.format(calculateOutput()));
	            }
	            else if(cmd.equals("TIME")&&items.length>=2)
	            {
	            	// TIME and PERIOD take seconds, stored as ms.
	            	cycleTime=Math.max(1L,(long)(StringUtil.parseDoubleEE(items[1])*1000.0));
	            }
	            else if(cmd.equals("FREQ")&&items.length>=2)
	            {
	            	// FREQ is given in Hz: 0.5 gives 2000 ms.
	            	cycleTime=Math.max(1L,(long)(1000.0/StringUtil.parseDoubleEE(items[1])));
	            }
	            else if(cmd.equals("PERIOD")&&items.length>=2)
	            {
	            	cycleTime=Math.max(1L,(long)(StringUtil.parseDoubleEE(items[1])*1000.0));
	            }
	            else if(cmd.equals("NOISE")&&items.length>=2)
	            {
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
	            	// Min and max are converted into range and offset: LEVEL 0 10 gives range 10
	            	// and offset 5, so the wave swings 0..10.
	            	double minLevel= StringUtil.parseDoubleEE(items[1]);
	            	double maxLevel= StringUtil.parseDoubleEE(items[2]);
	            	range=maxLevel-minLevel;
	            	offset=(maxLevel+minLevel)/2.0;
	            }
	            else if(cmd.equals("OFFSET")&&items.length>=2)
	            {
	            	offset= StringUtil.parseDoubleEE(items[1]);
	            }
	            else if(cmd.equals("RANGE")&&items.length>=2)
	            {
	            	range= StringUtil.parseDoubleEE(items[1]);
	            }
	            else if(cmd.equals("STARTTIME")&&items.length>=2)
	            {
	            	// Seconds are converted to ms and folded into one period.
	            	startTime=(long)(StringUtil.parseDoubleEE(items[1])*1000.0)%cycleTime; // Time offset
	            }
	            else if(cmd.equals("STARTPHASE")&&items.length>=2)
	            {
	            	// Degrees become a fraction of the cycle: 90 with 10000 ms gives 2500 ms,
	            	// which is the positive peak.
	            	startTime=(long)(StringUtil.parseDoubleEE(items[1])/360.0*cycleTime); // Phase offset
	            }
	            else if(cmd.equals("STARTLEVEL")&&items.length>=2)
	            {
	            	double level=StringUtil.parseDoubleEE(items[1]);
	            	// An optional second argument above 0 picks the rising slope, otherwise the
	            	// falling one; with no second argument the rising slope is used.
	            	boolean up=(items.length==2)||StringUtil.parseDoubleEE(items[2])>0.0; // Default up
	            	setStartTimefromLevel(level,up);
	            }
	            else if(cmd.equals("TIME?"))
	            {
	            	message.add(nf.format(cycleTime/1000.0));
	            }
	            else if(cmd.equals("CYCLE?"))
	            {
	            	message.add(nf.format(cycleTime/1000.0));
	            }
	            else if(cmd.equals("FREQ?"))
	            {
	            	message.add(nf.format(1000.0/cycleTime));
	            }
	            else if(cmd.equals("PERIOD?"))
	            {
	            	message.add(nf.format(cycleTime/1000.0));
	            }
	            else if(cmd.equals("RANGE?"))
	            {
            		message.add(nf.format(range));
	            }
	            else if(cmd.equals("OFFSET?"))
	            {
            		message.add(nf.format(offset));
	            }
	            else if(cmd.equals("LEVEL?"))
	            {
	            	// Min and max are derived back from offset and range.
	            	double minLevel=offset-range/2.0;
	            	double maxLevel=offset+range/2.0;
            		message.add(nf.format(minLevel)+" "+nf.format(maxLevel));
	            }
	            else if(cmd.equals("UPLEVEL?"))
	            {
            		double maxLevel=offset+range/2.0;
            		message.add(nf.format(maxLevel));
	            }
	            else if(cmd.equals("DOWNLEVEL?"))
	            {
            		double minLevel=offset-range/2.0;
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
            		message.add(nf.format(360.0*startTime/cycleTime));
	            }
	            else if(cmd.equals("STARTLEVEL?"))
	            {
            		// Reports the level at the start offset, not the present output.
            		message.add(nf.format(calculateSine(startTime)));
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
    
    public VirtualSinusGenerator(ManageDeviceDefinitions.DeviceDefinition def)
    {
        super(def);
        // Registers the display format of the single Sine value.
        valueFormats.add(new ValueFormat("Sine","",ValueFormat.formatD3));
        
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
    
    public synchronized void initColumns() // synchronize against parallel exec
    {
        // Columns are built only once; later calls return early.
        if (valueNames!=null) return;
        
        valueNames=new ArrayList<String>();
        valueNames.add("Sine");
        
        // Polling sends VALUE?, which is answered with the sine computed at that moment.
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
     * The given interface is ignored; every call makes a fresh simulated port with default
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
