/*
 * Simulates an instrument whose "Value" reading follows a programmable list of steps, each held or
 * ramped for a set duration. Entries are set and read through text commands passed to the inner
 * VirtualComm.write. The "VALUE?" query walks the list against elapsed wall-clock time. Playback
 * state is currentEntry, timeToCurrentEntry and lastValue, which persist between queries, so the
 * pattern advances only forward in time until resetTime or restart rewinds it. When the end of the
 * list is reached, playback either repeats, holds the final value or drops to zero.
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
import java.util.List;
import java.util.Locale;

public class VirtualPatternGenerator extends DeviceInterface {  
	// The class instance unique strings
	private final static String idName = "HKJ,VirtualPatternGenerator,";
	private final static String longName = "VirtualPatternGenerator";
	private final static String handleName = "VPG";
	
	// Interface access
	public static String name() { return idName; }
	public static String deviceName() { return longName; }
	public static String handleName() { return handleName; }
	public String getDeviceName() { return longName; };
	public String getDeviceId() { return idName; };

	// The number format
	private NumberFormat nf;
	
	// The highest state entry index supported
	private final static int MAX_STATE_ENTRIES = 1000;

	/**
	 * Time is the entry's duration in milliseconds, given in seconds. Value is its target. Ramp
	 * means a linear slope from the previous value instead of a step. An entry with zero time is a
	 * placeholder and is skipped.
	 */
	private static class StateEntry {
		long time = 0;
		double value = 0;
		boolean ramp = false;
		
		public StateEntry(double time, double value, boolean ramp) {
			this.time = (long)(time*1000);
			this.value = value;
			this.ramp = ramp;
		}
		
		public StateEntry(String time, String value, String ramp) {
			this.time = (long)(StringUtil.parseDoubleEE(time)*1000);
			this.value = StringUtil.parseDoubleEE(value);
			this.ramp = StringUtil.parseInt(ramp)!=0;
		}

		public String getEntry() {
			StringBuilder sb = new StringBuilder();
			sb.append(Double.toString(time/1000.0));
			sb.append(" ");
			sb.append(Double.toString(value));
			sb.append(" ");
			sb.append(ramp ? 1 : 0);
			return sb.toString();
		}
	}

	// Virtual interface
	private class VirtualComm extends VirtualInterface {	
		private long startTimeStamp = 0;
	    private long startTime = 0;
	    private boolean on = true;
	    private List<StateEntry> stateEntryList = new ArrayList<StateEntry>();
	    private boolean repeat = true;
	    private boolean stayAtFinalValue = true;
	    private int currentEntry = 0;
	    private long timeToCurrentEntry = 0;
	    private double lastValue = 0;
		
		/**
		 * The default pattern holds 10 for 8 s, ramps to 3 over 10 s, ramps back to 10 over 10 s,
		 * holds 10 for 5 s, then sits at 0 for 5 s, a 38 s cycle.
		 */
		VirtualComm() {
			// A default setup
			stateEntryList.add(new StateEntry(8, 10, false));
			stateEntryList.add(new StateEntry(10, 3, true));
			stateEntryList.add(new StateEntry(10, 10, true));
			stateEntryList.add(new StateEntry(5, 10, false));
			stateEntryList.add(new StateEntry(5, 0, false));
		}
		
		public String getName() { return "Virtual"; }

		public void open() {
			super.open();
			resetTime();
		}
		
		/**
		 * Unlike restart, this also clears lastValue, so the first ramp starts from 0.
		 */
		private synchronized void resetTime() {
			startTimeStamp = System.currentTimeMillis();
			startTime = 0;
			currentEntry = 0;
			timeToCurrentEntry = 0;
			lastValue = 0;
		}

		/**
		 * Keeps lastValue, so a leading ramp continues from the last output.
		 */
		private synchronized void restart() {
			startTimeStamp = System.currentTimeMillis();
			startTime = 0;
			currentEntry = 0;
			timeToCurrentEntry = 0;
		}
		
		/**
		 * Lists the non-placeholder entries as "time value ramp" triples. An entry that follows a
		 * skipped index is prefixed with "#index". Example: entries 0, 1 and 3 with 2 empty give
		 * "a b c d e f #3 g h i", which setEntries reads back.
		 */
		private String getEntries() {
			StringBuilder sb = new StringBuilder();
			int lasti = -1;
			for(int i=0; i<stateEntryList.size(); i++) {
				StateEntry se = stateEntryList.get(i);
				if(se.time>0) {
					if(sb.length()>0)
						sb.append(" ");
					if(i!=lasti+1) {
						sb.append("#");
						sb.append(i);
						sb.append(" ");
					}
					sb.append(se.getEntry());
					lasti = i;
				}
			}
			return sb.toString();
		}
				
		private void addEntry(int index, StateEntry se) {
			// Indexes from 0 to MAX_STATE_ENTRIES inclusive are accepted. Gaps are filled with
			// zero-time placeholders.
			if(index<0 || index>MAX_STATE_ENTRIES) return;
			while(index >= stateEntryList.size())
				stateEntryList.add(new StateEntry(0, 0, false));
			stateEntryList.set(index, se);
		}
		
		private void setEntries(String[] entries) {
			int index=0;
			// Parsing starts after the command token. "#n" moves the write index, and each triple
			// then fills the next index. A missing token throws, and the exception is caught in
			// write.
			for(int i=1; i<entries.length;) {
				if(entries[i].startsWith("#"))
					index = StringUtil.parseInt(entries[i++].substring(1));
				double time = StringUtil.parseDoubleEE(entries[i++]);
				double value = StringUtil.parseDoubleEE(entries[i++]);
				boolean ramp = StringUtil.parseDoubleEE(entries[i++])!=0;
				addEntry(index++, new StateEntry(time, value, ramp));
			}
		}
		
		/**
		 * time is milliseconds since the start. The loop advances past every entry whose end is
		 * before time, remembering the last value reached. With repeat, the index wraps to 0 while
		 * timeToCurrentEntry keeps growing.
		 */
		private double calculate(long time) {
			if(currentEntry>=stateEntryList.size()) 
				return (stayAtFinalValue ? lastValue : 0);
			StateEntry se = stateEntryList.get(currentEntry);
			long wrapTime = -1;
			while(time > se.time+timeToCurrentEntry && currentEntry<stateEntryList.size()) {
				if(se.time>0)
					lastValue = se.value;
				currentEntry++;
				timeToCurrentEntry += se.time;
				if(repeat && currentEntry>=stateEntryList.size()) {
					if(timeToCurrentEntry==wrapTime)
						return (stayAtFinalValue ? lastValue : 0);
					wrapTime = timeToCurrentEntry;
					currentEntry = 0;
				}
				if(currentEntry>=stateEntryList.size())
					return (stayAtFinalValue ? lastValue : 0);
				se = stateEntryList.get(currentEntry);
			}
			if(se.ramp) {
				long dt = time-timeToCurrentEntry;
				// Linear interpolation. Example: from 10 toward 3 over 10000 ms, 5000 ms in gives
				// (3-10)*5000/10000+10 = 6.5.
				return (se.value-lastValue)*dt/se.time+lastValue;
			}
			lastValue = se.value;
			return se.value;
		}
		
		private double calculateOutput() {
			if(!on) {
				// Zeroing lastValue makes a ramp after switching back on start from 0.
				lastValue = 0;
				return 0;
			}
			return calculate( System.currentTimeMillis() + startTime - startTimeStamp);
		}
		

		// Implement the actual command interface
		public synchronized boolean write(String msg) {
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
				
				if(cmd.equals("ON") && items.length>=2) {
					on = StringUtil.parseDoubleEE(items[1]) > 0.5;
					resetTime();
					return true;
				}
				
				if(cmd.equals("ON?")) {
					message.add((on?"1":"0"));
					return true;
				}

				if(cmd.equals("BUSY?")) {
					// With repeat on, the index never stays at the end, so this reports 1 whenever
					// output is on.
					message.add((on && currentEntry<stateEntryList.size()?"1":"0"));
					return true;
				}
				
				if(cmd.equals("RESTART")) {
					restart();
					return true;
				}
				
				if(cmd.equals("REPEAT") && items.length>=2) {
					repeat = StringUtil.parseDoubleEE(items[1]) > 0.5;
					return true;
				}
				
				if(cmd.equals("REPEAT?")) {
					message.add((repeat?"1":"0"));
					return true;
				}

				if(cmd.equals("STAYATFINALVALUE") && items.length>=2) {
					stayAtFinalValue = StringUtil.parseDoubleEE(items[1]) > 0.5;
					return true;
				}
				
				if(cmd.equals("STAYATFINALVALUE?")) {
					message.add((stayAtFinalValue?"1":"0"));
					return true;
				}

				if(cmd.equals("ENTRIES?")) {
					message.add(getEntries());
					return true;
				}

				if(cmd.equals("ENTRIES") && items.length>=2) {
					// Clears the list and falls through to the shared branch below. ADDENTRIES
					// keeps the current list and overwrites it from index 0 or from a "#n" index.
					stateEntryList.clear();
				}
				
				if((cmd.equals("ENTRIES") || cmd.equals("ADDENTRIES")) && items.length>=2) {
					restart();
					setEntries(items);
					return true;
				}
				
				if(cmd.equals("ENTRY?") && items.length>=2) {
					int no = StringUtil.parseInt(items[1]);
					// An index beyond the list replies as an empty entry, and a negative index
					// adds no reply.
					if(no>=stateEntryList.size()) {
						message.add(Integer.toString(no) + " 0 0 0");
						return true;
					}
					if(no>=0) {
						message.add(Integer.toString(no) + " " + stateEntryList.get(no).getEntry());
					}
					return true;
				}
				
				// Sets one entry without restarting playback. Time is in seconds, and any non-zero
				// integer means ramp.
				if(cmd.equals("ENTRY") && items.length>=5) {
					int no = StringUtil.parseInt(items[1]);
					addEntry(no, new StateEntry(items[2], items[3], items[4]));
					return true;
				}
				
				if(cmd.equals("*IDN?"))
					message.add(idName);				
				

			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			return true;
		}
	}
	
	// Constructor
	public VirtualPatternGenerator(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Value", "", ValueFormat.formatD3));
		nf=NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
		setHandleName(handleName);
	}

	// Initialize the channel information
	public synchronized void initColumns() {
		if(valueNames != null) return;
		valueNames = new ArrayList<String>();
		valueNames.add("Value");
		
		// Define value query command
		askValueCommand = new SCPICommand(this, "VALUE?");
	}


	/**
	 * The cast requires the port to be the VirtualComm created by getCommInterface.
	 */
	public void resetTime() {
		((VirtualComm)dt.cPort).resetTime();
	}

	public CommInterface getCommInterface(CommInterface ci) {
		return new VirtualComm();
	}

	// Make sw reload possible
	public static void resetForReload() {
		VirtualInterface.idNoSeq = 0;
	}
}
