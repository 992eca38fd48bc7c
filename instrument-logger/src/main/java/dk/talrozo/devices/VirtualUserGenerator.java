/*
 * Simulates a signal-generator instrument that answers text commands by evaluating user
 * expressions against the wall clock. The outer device declares one "Value" column polled with
 * VALUE? and hands out a VirtualComm as its port; VirtualComm parses each written command and adds
 * replies to the inherited message list. Time since resetTime is split into cycles of
 * upTime+downTime milliseconds: the up expression runs over x from 0 to just below 1, then the
 * down expression does the same. Optional level-jump removal keeps an accumulated offset between
 * calls, so results depend on calls arriving in time order.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.VirtualInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Virtual device that generates a signal from user supplied expressions.
 */
public class VirtualUserGenerator extends DeviceInterface {

    /**
     * Returned as the *IDN? reply and by name() and getDeviceId().
     */
    private static final String idName = "HKJ,VirtualUserGenerator,";
    private static final String longName = "VirtualUserGenerator";
    private static final String handleName = "VUG";
    /**
     * Set up in the constructor and used by the inner VirtualComm for every numeric reply.
     */
    private NumberFormat nf; /// For output formatting.
    private NoiseInterface noiseGenerator = new NoiseWhite();

    /**
     * Simple generator with two sections (up and down). Can be specified in seconds, time, frequency and period.
     * The ON command can turn the output on and off.
     */
    private class VirtualComm extends VirtualInterface {
        private long startTimeStamp; ///< As returned by System.currentTimeMillis(). For value calculation
        /**
         * Added to the elapsed time in calculateOutput, so it shifts both the position within a
         * cycle and the cycle number.
         */
        private long startTime = 0; ///<  Start offset time in millis.
        private long upTime = 30000; ///< In millis
        private long downTime = 10000; ///< In millis
        private double offset = 0;
        private double levelJumpOffset = 0; ///< Accumulated offset used to remove level jumps between sections and cycles
        /**
         * Recomputed on every calculateOutput as elapsed time divided by the period, plus one.
         */
        private int cycle = 0; ///< Current cycle number, starting at 1
        private int lastCycle = 0; ///< Cycle of the previous calculation, used to remove level jumps
        private String upExpression="sin(x*pi)/cycle"; ///< Calculate level from x=0..0.999. Also support variables cycle.
        private String downExpression=""; ///< Empty string means just -upExpression
        private boolean on = true;
        private boolean noLevelJump = false; ///< Set to remove level jumps between sections and cycles.
        private boolean lastState=false; ///< True when the previous calculation was in the up section. Used for noLevelJump.
        private String errorMessage = "";
        /**
         * One script is reused for all evaluations, so calcUp and calcDown must set x and cycle
         * before each evaluation.
         */
        private Script script = new Script();

        public String getName(){return "Virtual";}
        
        /**
         * In addition to super().open(), set start time stamp like resetTime().
         */
        @Override
        public void open() {
            super.open();
            // Restarts the signal at x=0 of cycle 1 whenever the port is opened.
            resetTime();
        }

        /// Set the time stamp for start of time.
        private synchronized void resetTime() {
            startTimeStamp = System.currentTimeMillis();
            // Clearing levelJumpOffset restarts jump removal from zero; the cycle>1 checks keep
            // the first section of cycle 1 from being shifted.
            lastState=false;errorMessage = "";cycle = 0;levelJumpOffset = 0;
        }
        
        /** Calculate UP expression with cycle as defined variable. */
        private double calcUp( double x, int cycle){
            script.getLocalVars().getCreate("cycle").set(cycle);
            script.getLocalVars().getCreate("x").set(x);
            return script.expression( upExpression).asDouble();
        }
        /** Calculate Down expression with cycle as defined variable. */
        private double calcDown( double x, int cycle){
            script.getLocalVars().getCreate("cycle").set(cycle);
            script.getLocalVars().getCreate("x").set(x);
            // With an empty down expression the up expression is mirrored: for the default, x=0.5
            // and cycle 1 give 1 in the up part and -1 in the down part.
            return downExpression.length()==0
                ?-script.expression( upExpression).asDouble()
                :script.expression( downExpression).asDouble();
        }

        /**
         * Calculate expression when down time is zero, that is keep cycling the up part.
         */
        private double calculateRampDown0( long periodTime) {
            // With downTime zero the period equals upTime, so x runs from 0 up to just below 1.
            double v = calcUp( (double)periodTime/upTime, cycle); // Normal output
            if (noLevelJump){ // Specially care for level jumps.
                // Example with up expression "x": when cycle goes from 1 to 2, hi=1+0 and lo=0, so
                // the offset becomes 1 and cycle 2 runs from 1 to 2, giving a continuous ramp.
                if (cycle != lastCycle && cycle > 1){
                    // A new cycle has started: offset it so it starts where the previous one ended.
                    double hi=calcUp( 1, cycle-1)+levelJumpOffset;
                    double lo=calcUp( 0, cycle);
                    // The offset accumulates, because hi already includes the previous offset.
                    levelJumpOffset = hi-lo;
                }
                v += levelJumpOffset;
            }
            return v;
        }
        /**
         * Calculate expression when up time is zero, that is keep cycling the down part.
         */
        private double calculateRampUp0( long periodTime) {
            // Mirror of calculateRampDown0, using the down expression over downTime.
            double v = calcDown( (double)periodTime/downTime, cycle); // Normal output
            if (noLevelJump){ // Specially care for level jumps.
                if (cycle != lastCycle && cycle > 1){
                    // A new cycle has started: offset it so it starts where the previous one ended.
                    double hi=calcDown( 1, cycle-1)+levelJumpOffset;
                    double lo=calcDown( 0, cycle);
                    levelJumpOffset = hi-lo;
                }
                v += levelJumpOffset;
            }
            return v;
        }
                
        /**
         * periodTime is milliseconds within the current cycle; lastState carries the section of
         * the previous call into this one.
         */
        private double calculateRamp(long periodTime) {
            double v = 0;
            if (periodTime < upTime) { // Ramp up?
                v = calcUp( (double)periodTime/upTime, cycle); // Normal output
                if (noLevelJump){ // Specially care for level jumps.
                    // A change from the down part to the up part is detected only between two
                    // consecutive calls, so a section that received no call is not joined.
                    if (lastState==false && cycle > 1){
                        // Previous calculation was in the down part: start where the previous down part ended.
                        double hi=calcDown( 1, cycle-1)+levelJumpOffset;
                        double lo=calcUp( 0, cycle);
                        levelJumpOffset = hi-lo;
                    }
                    v += levelJumpOffset;
                }
                // Recorded so the next call can see that a section boundary was crossed.
                lastState = true;
            } else { // Ramp down part
                // x is the time spent in the down part as a fraction of downTime.
                v = calcDown( (double)(periodTime-upTime)/downTime, cycle); // Normal output
                if (noLevelJump){ // Specially care for level jumps.
                    // Example with up "x" and empty down: the up part ends at 1 and the down part
                    // starts at -0, so the offset becomes 1 and the down part falls from 1 to 0.
                    // The next up part gets hi=-1+1=0 and lo=0, so the result is a triangle wave.
                    if (lastState == true){ //  First call in the ramp down: start where the up part ended.
                        double hi=calcUp( 1, cycle)+levelJumpOffset;
                        double lo=calcDown( 0, cycle);
                        levelJumpOffset = hi-lo;
                    }
                    v += levelJumpOffset;
                }
                lastState = false;
            }
            return v;
        }
		
        private double calculateOutput() {
            // When off, the output is 0 without the offset, and lastCycle is left unchanged.
            if (on==false) return 0;
            double v = 0;
            try {
                long t = System.currentTimeMillis() + startTime - startTimeStamp;
                // Example with upTime 30000 and downTime 10000 at t=85000: cycle=2+1=3, the
                // remainder is 5000, and the up part is evaluated at x≈0.167.
                cycle = (int) (t / (upTime + downTime)) + 1;
                t %= (upTime + downTime);
                // The zero-length cases get separate methods so that x is never computed by
                // dividing by a zero section time.
                if (downTime == 0) v = calculateRampDown0(t);
                else if (upTime==0) v= calculateRampUp0(t);
                else v = calculateRamp(t);
            } catch (Exception e) {
                // Kept for ERROR?; v stays 0, so the output falls back to the offset alone.
                errorMessage = e.getMessage();
                e.printStackTrace(System.out);
            }
            // Updated even after a failure, so the next call compares against this cycle.
            lastCycle = cycle;
            return v+offset;
        }
		
		/** Set up and down times from period in seconds and duty cycle in percent. */
		private void setFrom( double period, double dutyCycle){
			// Duty cycle is clamped to 0..100 percent and the period to at least 1 ms.
			if (dutyCycle<0) dutyCycle=0; else if (dutyCycle > 100) dutyCycle = 100;
			if (period < 1E-3 ) period = 1E-3;
			// Example: period 40 s and duty 75 give upTime 30000 and downTime 10000; the casts
			// truncate toward zero.
			upTime = (long) (period*dutyCycle/100 * 1E3);
			downTime = (long) (period*(1-dutyCycle/100) * 1E3);
			if (upTime==0 && downTime==0) { upTime=1; downTime = 1;}
		}
        public synchronized boolean write(String realMSG) {
            // Splitting on spaces and semicolons also splits expressions, which UPEXP and DOWNEXP
            // join back together.
            String items[] = realMSG.split("[ ;]");
            // Only a message made entirely of separators yields zero items.
            if (items.length==0) return true;
            try {
                for (int i=0; i<items.length; i++) items[i] = items[i].trim();
                // Only the command word is upper-cased, so arguments and expressions keep their
                // case.
                String cmd = items[0].toUpperCase();
                if ( cmd.equals("VALUE?") ){
                    // The output is computed at the moment of the query.
                    message.add( nf.format(calculateOutput()));
                } else if ( cmd.equals("TIME") && items.length>=3){
                    upTime=(long) ( StringUtil.parseDoubleEE(items[1])*1E3);
                    downTime=(long) ( StringUtil.parseDoubleEE(items[2])*1E3);
                    // Setting both times to 1 ms keeps the period above zero for the modulo and
                    // division in calculateOutput.
                    if (upTime==0 && downTime==0) { upTime=1; downTime = 1;}
                } else if ( cmd.equals("UPTIME") && items.length>=2){
                    upTime=(long) ( StringUtil.parseDoubleEE(items[1])*1E3);
                    if (upTime==0 && downTime==0) { upTime=1; downTime = 1;}
                } else if ( cmd.equals("DOWNTIME") && items.length>=2){
                    downTime=(long) ( StringUtil.parseDoubleEE(items[1])*1E3);
                    if (upTime==0 && downTime==0) { upTime=1; downTime = 1;}
                } else if ( cmd.equals("CYCLE") && items.length>=3){
					setFrom( StringUtil.parseDoubleEE(items[1]),StringUtil.parseDoubleEE(items[2]));
                } else if ( cmd.equals("FREQ") && items.length>=2){ // Sets cycle, keeps duty cycle
					// Converts the frequency to a period and keeps the current duty cycle.
					// Example: 0.025 Hz with 30000/10000 gives 40 s at 75 %.
					setFrom( 1./StringUtil.parseDoubleEE(items[1]), (double)upTime/(upTime+downTime)*100);
                } else if ( cmd.equals("PERIOD") && items.length>=2){ // Sets cycle, keeps duty cycle
					setFrom( StringUtil.parseDoubleEE(items[1]), (double)upTime/(upTime+downTime)*100);
                } else if ( cmd.equals("DUTYCYCLE") && items.length>=2){
					// Keeps the current period, converted back to seconds.
					setFrom( (upTime+downTime)/1E3, (StringUtil.parseDoubleEE(items[1])));
                } else if ( cmd.equals("OFFSET?")){
					message.add( nf.format(offset));
                } else if ( cmd.equals("OFFSET") && items.length>=2){
					offset =  StringUtil.parseDoubleEE(items[1]);
				} else if ( cmd.equals("ON") && items.length>=2){
                    // Any value above 0.5 turns the output on; both on and off restart the time
                    // base.
                    on = StringUtil.parseDoubleEE(items[1]) > 0.5;
                    resetTime();
                } else if ( cmd.equals("STARTTIME") && items.length>=2){ // Set the starting time offset in seconds.
                    // Converted to milliseconds and reduced below one period.
                    startTime = (long) ( StringUtil.parseDoubleEE(items[1])*1E3)%(upTime+downTime);
                } else if ( cmd.equals("STARTPHASE") && items.length>=2){ // Set starting time offset as phase from 0 to 360.
                    // Degrees are mapped onto the period: 90 of a 40000 ms period gives 10000 ms.
                    startTime = (long) ( StringUtil.parseDoubleEE(items[1])/360*(upTime+downTime));
                } else if ( cmd.equals("TIME?") ){
                    message.add( nf.format( upTime/1E3) + " " + nf.format(downTime/1E3));
                } else if ( cmd.equals("UPTIME?") ){
                    message.add( nf.format( upTime/1E3));
                } else if ( cmd.equals("DOWNTIME?") ){
                    message.add( nf.format( downTime/1E3));
                } else if ( cmd.equals("CYCLE?") ){
					double period=(upTime+downTime)/1E3;
					// upTime in ms divided by the period in seconds, times 0.1, gives a
					// percentage: 30000/40*0.1=75.
					double dutyCycle = (double)upTime / period*0.1;
                    message.add( nf.format(period) + " " +nf.format(dutyCycle));
                } else if ( cmd.equals("FREQ?") ){
                    message.add( nf.format( 1E3/(upTime+downTime) ));
                } else if ( cmd.equals("PERIOD?") ){
                    message.add( nf.format( (upTime+downTime)/1E3 ));
                } else if ( cmd.equals("DUTYCYCLE?") ){
                    message.add( nf.format( (double)upTime / (upTime+downTime) * 100 ));
                } else if ( cmd.equals("ON?") ){
                    message.add( (on?"1":"0"));
                } else if ( cmd.equals("NOLEVELJUMP?") ){
                    message.add( (noLevelJump?"1":"0"));
                } else if ( cmd.equals("NOLEVELJUMP") ){
					levelJumpOffset=0; // For safety
                    // Without an argument this throws after the offset was cleared, leaving the
                    // flag unchanged.
                    noLevelJump = StringUtil.parseDoubleEE(items[1]) > 0.5;
                } else if ( cmd.equals("UPEXP?") ){
                    message.add( '"'+upExpression+'"');
                } else if ( cmd.equals("DOWNEXP?") ){
                    message.add( '"'+downExpression+'"');
                } else if ( cmd.equals("UPEXP") ){ // Merge parameters back into one expression.
                    StringBuilder sb = new StringBuilder();
                    // Joins the split items with single spaces, so semicolons and runs of spaces
                    // inside the expression become one space.
                    for (int i = 1; i < items.length; i++) {if (sb.length()>0) sb.append(" "); sb.append(items[i]);}
                    upExpression = StringUtil.unQuote(sb.toString()).trim();
                } else if ( cmd.equals("DOWNEXP") ){
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < items.length; i++) {if (sb.length()>0) sb.append(" "); sb.append(items[i]);}
                    downExpression = StringUtil.unQuote(sb.toString()).trim();
                } else if ( cmd.equals("ERROR?") ){
                    message.add( '"'+errorMessage+'"');
                } else if ( cmd.equals("STARTTIME?") ){
                    message.add( nf.format( startTime/1E3 ));
                } else if ( cmd.equals("STARTPHASE?") ){
                    message.add( nf.format( 360.0*startTime/(upTime+downTime) ));
                } else if ( cmd.equals("STARTLEVEL?")){
                    // Evaluated with the current cycle through calculateRamp, without level-jump
                    // removal; lastState and noLevelJump are restored afterwards.
                    boolean savedNoLevelJump = noLevelJump, savedLastState = lastState;
                    noLevelJump = false;
                    try {
                        message.add( nf.format( calculateRamp(startTime) ));
                    } finally {
                        noLevelJump = savedNoLevelJump; lastState = savedLastState;
                    }
                } else if ( cmd.equals("*IDN?")){
                    message.add( idName);
                }
            } catch( Exception e) {
                // Errors are kept for ERROR? and printed; write always reports success and adds no reply.
                errorMessage = e.getMessage();
                e.printStackTrace(System.out);
            }
            return true;
        }

    }

    public VirtualUserGenerator( ManageDeviceDefinitions.DeviceDefinition def){
        super(def);
        valueFormats.add(new ValueFormat( "Value", "", ValueFormat.formatD3 ));
        // The English locale gives '.' as the decimal mark; grouping is off and at most five
        // fraction digits are printed.
        nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(5);
        setHandleName( handleName);
    }

    public static String name(){ return idName; }
    public static String deviceName(){ return longName; }
    public static String handleName(){ return handleName; }
    @Override
    public String getDeviceName(){ return longName; }
    @Override
    public String getDeviceId(){ return idName; }

    @Override
    public synchronized void initColumns(){
        // Columns are built only once; later calls keep the existing list.
        if ( valueNames != null ) return;
        valueNames = new ArrayList<String>();
        valueNames.add( "Value");
        // The device reads its single value by sending VALUE?.
        askValueCommand = new SCPICommand(this, "VALUE?");
    }

    /** Resets the time base of the generator to the current time. */
    @Override
    public void resetTime(){
    	((VirtualComm)dt.cPort).resetTime();
    }

    @Override
    public CommInterface getCommInterface( dk.talrozo.comm.CommInterface nothing){
        // Each call creates a fresh port with its own settings and time base.
        return new VirtualComm();
   }

    public static void resetForReload(){
        // Restarts the shared id numbering of all virtual interfaces.
        dk.talrozo.comm.VirtualInterface.idNoSeq = 0; // Restart id numbering of virtual interfaces.
    }
}
