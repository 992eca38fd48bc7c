/*
 * Simulates a battery as a virtual measuring device that answers text commands with voltage,
 * capacity and current. The device side registers value formats and column names, and polls with
 * "VALUES?", which VirtualComm.write answers. VirtualComm holds the battery state: it integrates
 * the set current over wall-clock time in update and clamps at empty and full. Voltages come from
 * a BatteryModel, which holds one discharge curve per test current and interpolates between the
 * two nearest test currents. Capacities are scaled between the model's zero-current capacity and
 * the user-set batteryCapacity.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.VirtualInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.MathUtil;
import dk.talrozo.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VirtualBatteryGenerator extends DeviceInterface{

	private enum OutputFormat{
		Capacity,UsedCap
	}
	
	private static final String idName = "HKJ,VirtualBatteryGenerator,";
	private static final String longName  ="VirtualBatteryGenerator";
	private static final String handleName = "VBG";
	/**
	 * Static and reassigned by every constructor, so all instances and the static nested
	 * BatteryModel share them; nf gives up to 5 fraction digits and nf3 up to 3, both with '.' as
	 * decimal separator from the English locale and no grouping separators.
	 */
	private static NumberFormat nf,nf3;
	
	/**
	 * Picks the second output column in both initColumns and calculateOutput; the OUTPUTFORMAT
	 * command changes it at run time.
	 */
	private OutputFormat outputFormat = OutputFormat.Capacity;

	/**
	 * Column indices into each row of a dataset's data array: row[0] is voltage and row[1] is
	 * discharged Ah.
	 */
	private static final int V_COLUMN = 0;
	private static final int Ah_COLUMN = 1;
	
	public VirtualBatteryGenerator(ManageDeviceDefinitions.DeviceDefinition dd) {
		super(dd);
		// Four formats are registered, but initColumns names only three columns, taking either
		// Capacity or UsedCap.
		valueFormats.add(new ValueFormat("Voltage","V",ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Capacity","Ah",ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("UsedCap","Ah",ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Current","A",ValueFormat.formatD3));
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
		nf3 = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf3.setGroupingUsed(false);
		nf3.setMaximumFractionDigits(3);
		setHandleName(handleName);
	}

	public static String name(){
		return idName;
	}

	public static String deviceName(){
		return longName;
	}

	public static String handleName(){
		return handleName;
	}

	public String getDeviceName(){
		return longName;
	}

	public String getDeviceId(){
		return idName;
	}

	public synchronized void initColumns(){
		// The early return makes the column list fixed after the first call, so a later
		// outputFormat change alters only the values sent, not the column names.
		if (valueNames!=null)return;
		valueNames = new ArrayList<String>();
		valueNames.add("Voltage");
		switch (outputFormat){
		case Capacity: valueNames.add("Capacity");break;
		case UsedCap: valueNames.add("UsedCap"); break;
		}
		valueNames.add("Current");
		// The poll command is answered by VirtualComm.calculateOutput as "voltage capacity
		// current".
		askValueCommand=new SCPICommand(this,"VALUES?");
	}

	/**
	 * Works only when dt.cPort was created by getCommInterface; moving timeMark to now makes the
	 * next update integrate from this moment.
	 */
	public void resetTime(){
		((VirtualComm)dt.cPort).resetTime();
	}
	
	/**
	 * The ci argument is ignored; each call yields a new VirtualComm with its own battery state.
	 */
	public CommInterface  getCommInterface(CommInterface ci){
		return new VirtualComm();
	}
	
	public static void resetForReload(){
		VirtualInterface.idNoSeq = 0;
	}
	
	/**
	 * One discharge curve measured at a single test current; the last row of data must be the
	 * end-of-discharge point, because end voltage and capacity are read from it.
	 */
	public static class BatteryModelDataset{
		
		private double current = 0.0;
		private double offsetVoltage = 0.0;
		private final float[][] data;
		
		BatteryModelDataset(double current,float [][] data){
			this.data = data;
			this.current = current;
			offsetVoltage = 0.0;
		}
		
		public double getCurrent(){
			return current;
		}
		
		/**
		 * offsetVoltage is zeroed first so getVoltage(0.0) returns the raw curve start; the offset
		 * then shifts the whole curve so its start equals voltage, e.g. raw start 4.05 V and
		 * voltage 4.2 V give an offset of 0.15 V.
		 */
		protected void setLocalOffsetVoltage(double voltage){
			offsetVoltage = 0.0;
			offsetVoltage = voltage - this.getVoltage(0.0);
		}

		
		public double getEndVoltage(){
			return data[data.length-1][V_COLUMN];
		}
		
		public double getCapacity(){
			return data[data.length-1][Ah_COLUMN];
		}
		
		public double getVoltage(double dischargedCapacity){
			// The offset is added after the lookup here and subtracted before the lookup in
			// getCapacityAtVoltage, so the two stay inverse to each other.
			return MathUtil.interpolateLinear(dischargedCapacity, Ah_COLUMN, V_COLUMN, data)+offsetVoltage;
		}

		public double getCapacityAtVoltage(double voltage){
			return MathUtil.interpolateLinear(voltage-offsetVoltage, V_COLUMN, Ah_COLUMN, data);
		}

	}
	
	public static class BatteryModel{

		String name = "";
		double openVoltage = 4.2;
		double ri = 0.0;
		boolean rechargeable = false;
		
		List<BatteryModelDataset> datasets = new ArrayList<BatteryModelDataset>();
		
		public BatteryModel(String name,double openVoltage, double ri,boolean rechargeable){
			this.name = name;
			this.openVoltage = openVoltage;
			this.ri = ri;
			this.rechargeable = rechargeable;
		}

		public String getName(){
			return name;
		}

		// Finds the datasets with the nearest test currents below and above the given current
		private BatteryModelDataset[] getDatasets(double current){
			// The sign of current is ignored. low becomes the largest test current <= |current|
			// and high the smallest >= |current|. With tests at 0.2, 1 and 5 A, 2 A gives {1, 5};
			// 0.1 A gives {0.2} alone; 10 A gives {5} alone; and exactly 1 A gives {1}, because
			// low and high are the same object.
			current = Math.abs(current);
			BatteryModelDataset low = null;
			BatteryModelDataset high = null;
			for (BatteryModelDataset bmd:datasets){
				double c = bmd.getCurrent();
				if (((low==null)||( c >= low.getCurrent()))&&(c<=current)){
					low = bmd;
				}
				if (((high==null)||( c <= high.getCurrent()))&&(c>=current)){
					high = bmd;
				}				
			}
			
			// A single-element result lets callers skip interpolation; when the list is empty, the
			// returned element is null.
			if ((low == high)||(high == null)) return new BatteryModelDataset[]{low};
			if (low == null)return new BatteryModelDataset[]{high};
			
			return new BatteryModelDataset[]{low,high};
		}
		
		/**
		 * Linear interpolation at |current| between (r1, v1) and (r2, v2): v1 = 3.0 at 1 A and v2
		 * = 2.5 at 5 A give 3.0 + (1 / -4) * 0.5 = 2.875 at 2 A. dr is nonzero because two
		 * datasets are returned only when low's current is below |current| and high's is above it.
		 */
		private double interpolate(double v1,double v2,double current,double r1,double r2){
			double dr = r1-r2;
			double dv = v1-v2;
			return v1 + ((Math.abs(current)-r1)/dr)*dv;
		}
		
		/**
		 * Case-insensitive prefix match, so a short name can match several models; callers take
		 * the first match in their own order. Null or empty never matches.
		 */
		public boolean nameEquals(String name){
			if ((name == null)||(name.length()==0))return false;
			return this.name.toLowerCase().startsWith(name.toLowerCase());
		}
		
		public void addDataset(BatteryModelDataset dataset){
			datasets.add(dataset);
			// Only when ri > 0, each curve is shifted so it starts at openVoltage; the
			// load-dependent drop then comes only from ri * current added in
			// VirtualComm.getVoltage.
			if (ri>0)dataset.setLocalOffsetVoltage(openVoltage);
		}
		
		public double getCapacity(double current){
			BatteryModelDataset[] bmd = this.getDatasets(current);
			if (bmd.length==1)return bmd[0].getCapacity();
			double c1 = bmd[0].getCapacity();
			double c2 = bmd[1].getCapacity();
			return interpolate(c1,c2,current,bmd[0].getCurrent(),bmd[1].getCurrent());
		}
		
		/**
		 * The first dataset seeds the result; later ones replace it only if their current is
		 * positive and smaller. Returns null when there are no datasets.
		 */
		public BatteryModelDataset getLowestCurrent(){
			BatteryModelDataset bmdLow = null;
			for (BatteryModelDataset bmd:datasets){
				if ((bmdLow == null) ||((bmd.current < bmdLow.current)&&(bmd.current>0)))bmdLow = bmd;
			}
			return bmdLow;
		}
		
		public double getVoltage(double dischargeCapacity,double current){
			// An idle, full battery reports openVoltage without consulting any curve.
			if ((current == 0.0)&&(dischargeCapacity==0.0))return openVoltage;
			
			BatteryModelDataset[] bmd = this.getDatasets(current);
			double v = 0.0;
			if (bmd.length==1)v= bmd[0].getVoltage(dischargeCapacity);
			else{
				double c1 = bmd[0].getVoltage(dischargeCapacity);
				double c2 = bmd[1].getVoltage(dischargeCapacity);
				v= interpolate(c1,c2,current,bmd[0].getCurrent(),bmd[1].getCurrent());
			}

			// A positive current charges (update lowers usedCapacity when current is positive).
			// Non-rechargeable models report openVoltage. Rechargeable ones end with v equal to
			// the lowest-current curve's voltage at that capacity, because dv exactly cancels the
			// interpolated value.
			if (current>0){
				if (!rechargeable)return openVoltage;
				
				double vv = getLowestCurrent().getVoltage(dischargeCapacity);
				double dv = vv-v;
				v+=dv;
			}
			
			return v;
		}
		
		public double getCapacityAtVoltage(double voltage,double current){
				BatteryModelDataset[] bmd = this.getDatasets(current);
				double c = 0.0;
				if (bmd.length==1)c=bmd[0].getCapacityAtVoltage(voltage);
				else{
					double c1 = bmd[0].getCapacityAtVoltage(voltage);
					double c2 = bmd[1].getCapacityAtVoltage(voltage);
					c=interpolate(c1,c2,current,bmd[0].getCurrent(),bmd[1].getCurrent());
				}
				return c;
		}
		
		public double getEndVoltage(double current){
			BatteryModelDataset[] bmd = this.getDatasets(current);
			if (bmd.length==1) return bmd[0].getEndVoltage();

			double c1 = bmd[0].getEndVoltage();
			double c2 = bmd[1].getEndVoltage();
			return interpolate(c1,c2,current,bmd[0].getCurrent(),bmd[1].getCurrent());
		}
		

		public double getRi() {
			return ri;
		}

		/**
		 * Space-separated test currents, in the order the datasets were added.
		 */
		public String getTestCurrents(){
			StringBuilder sb = new StringBuilder();
			for (BatteryModelDataset bmd:this.datasets){
				if (sb.length()>0) sb.append(" ");
				sb.append(StringUtil.formatDoubleEE(bmd.getCurrent(), false));
			}
			return sb.toString();
		}
		
		/**
		 * Produces "Open:<v>" followed by ", <current>:<v0>" for each dataset, where v0 is the
		 * offset-adjusted voltage at zero discharge; the length check is always true here because
		 * the prefix is already written.
		 */
		public String getInitialVoltages(){
			StringBuilder sb = new StringBuilder();
			sb.append("Open:");
			sb.append(nf3.format(openVoltage));
			
			for (BatteryModelDataset bmd:this.datasets){
				if (sb.length()>0) sb.append(", ");
				sb.append(StringUtil.formatDoubleEE(bmd.getCurrent(), false));
				sb.append(":");
				sb.append(nf3.format(bmd.getVoltage(0.0)));
				
			}
			return sb.toString();
		}

		public String getEndVoltages(){
			StringBuilder sb = new StringBuilder();
			
			for (BatteryModelDataset bmd:this.datasets){
				if (sb.length()>0) sb.append(", ");
				sb.append(StringUtil.formatDoubleEE(bmd.getCurrent(), false));
				sb.append(":");
				sb.append(nf3.format(bmd.getEndVoltage()));
			}
			return sb.toString();
		}

		/**
		 * Capacities use nf (5 digits) while the voltage lists use nf3 (3 digits).
		 */
		public String getModelCapacities(){
			StringBuilder sb = new StringBuilder();
			
			for (BatteryModelDataset bmd:this.datasets){
				if (sb.length()>0) sb.append(", ");
				sb.append(StringUtil.formatDoubleEE(bmd.getCurrent(), false));
				sb.append(":");
				sb.append(nf.format(bmd.getCapacity()));

			}
			return sb.toString();
		}

		/**
		 * Largest |test current|, or 0 with no datasets; update treats 1.3 times this as the
		 * over-current limit.
		 */
		public double getMaxCurrent() {
			double current = 0;
			for (BatteryModelDataset bmd:this.datasets){
				if (Math.abs(bmd.current)>current)current = Math.abs(bmd.current);
			}
			return current;
		}

		/**
		 * 1% of the lowest-current capacity, e.g. 0.026 Ah for 2.6 Ah; update allows this much
		 * beyond empty or full before it clamps.
		 */
		public double graceCapacity() {
			return getLowestCurrent().getCapacity()*0.01;
		}
	
	}

	/**
	 * Per-connection battery state, driven entirely by commands passed to write.
	 */
	private class VirtualComm extends VirtualInterface{
		
		/**
		 * Overwritten by the model's ri whenever a model is loaded; the RI command overrides it
		 * until the next model load.
		 */
		private double ri = 0.03;
		/**
		 * Discharged Ah on the battery's scale; positive means charge removed.
		 */
		private double usedCapacity = 0.0;
		/**
		 * The simulated battery's capacity. Model curves are scaled by batteryCapacity /
		 * model.getCapacity(0.0) in capBattToModel and capModelToBatt.
		 */
		private double batteryCapacity = 0.0;
		private double voltage = 0.0,current = 0.0;
		private long timeMark;
		/**
		 * Cell count that multiplies the reported voltage in update; never below 1.
		 */
		private int series = 1;
		private BatteryModel model;
		
		protected VirtualComm() {
			// setModel(String) resolves a model even for null, since nameEquals never matches
			// null.
			this.setModel(null);
		}
		
		protected synchronized void resetTime(){
			timeMark = System.currentTimeMillis();
		}
		
		public String getName(){
			return "Virtual";
		}

		public void open(){
			super.open();
			setModel(null);
		}
		
		/**
		 * Indices 0 to 15 pick a model. Any other number loads the Duracell Plus AA data and
		 * returns false, which listAllInfo uses to stop. Every load resets batteryCapacity to the
		 * model's zero-current capacity, usedCapacity to 0 and ri to the model's, discarding
		 * earlier BATTERYCAPACITY, CAPACITY and RI settings.
		 */
		private boolean setModel(int no){
			
			boolean valid = true;

			switch (no){
			case 0 : model = BatteryDataLG18650_H26.getModel();break;
			case 1 : model = BatteryDataLG21700_M50.getModel();break;				
			case 2 : model = BatteryDataSamsungINR18650_36G.getModel();break;				
			case 3 : model = BatteryDataMolicelINR21700_P42A.getModel();break;				
			case 4 : model = BatteryDataEnergizerLithiumAA.getModel();break;
			case 5 : model = BatteryDataDuracellPlusAA.getModel();break;				
			case 6 : model = BatteryDataDuracellPlusAAA.getModel();break;				
			case 7 : model = BatteryDataEneloopAA.getModel();break;				
			case 8 : model = BatteryDataFujitsu9VGold.getModel();break;
			case 9 : model = BatteryDataMaxellCR2032.getModel();break;
			case 10 : model = BatteryDataRenataLR44.getModel();break;
			case 11 : model = BatteryDataEnergizerLithiumAAA.getModel();break;
			case 12 : model = BatteryDataKodakHeavyDutyAA.getModel();break;
			case 13 : model = BatteryDataKodakHeavyDutyAAA.getModel();break;
			case 14 : model = BatteryDataEneloopAAA.getModel();break;
			case 15 : model = BatteryDataPanasonicCR123.getModel();break;
			default : 
				model = BatteryDataDuracellPlusAA.getModel();
				valid = false;
				break;
			}
			
			batteryCapacity = model.getCapacity(0.0);
			usedCapacity = 0.0;
			
			this.ri = model.getRi();
			
			return valid;
			
		}

		
		private void setModel(String name){
			if (name!=null)name = name.trim();
			// A numeric string selects by index. Otherwise the first prefix match in the order
			// below wins, and no match maps to 999, which loads the default model.
			if (StringUtil.isInt(name))
				setModel(StringUtil.parseInt(name));
			else{
				int no = 0;
				if (BatteryDataLG18650_H26.getModel().nameEquals(name))no = 0;
				else if (BatteryDataLG21700_M50.getModel().nameEquals(name))no = 1;
				else if (BatteryDataSamsungINR18650_36G.getModel().nameEquals(name))no = 2;
				else if (BatteryDataMolicelINR21700_P42A.getModel().nameEquals(name))no = 3;
				else if (BatteryDataEnergizerLithiumAA.getModel().nameEquals(name))no = 4;
				else if (BatteryDataDuracellPlusAA.getModel().nameEquals(name))no = 5;
				else if (BatteryDataDuracellPlusAAA.getModel().nameEquals(name))no = 6;
				else if (BatteryDataEneloopAA.getModel().nameEquals(name))no = 7;
				else if (BatteryDataFujitsu9VGold.getModel().nameEquals(name))no = 8;
				else if (BatteryDataMaxellCR2032.getModel().nameEquals(name))no = 9;
				else if (BatteryDataRenataLR44.getModel().nameEquals(name))no = 10;
				else if (BatteryDataEnergizerLithiumAAA.getModel().nameEquals(name))no = 11;
				else if (BatteryDataKodakHeavyDutyAA.getModel().nameEquals(name))no = 12;
				else if (BatteryDataKodakHeavyDutyAAA.getModel().nameEquals(name))no = 13;
				else if (BatteryDataEneloopAAA.getModel().nameEquals(name))no = 14;
				else if (BatteryDataPanasonicCR123.getModel().nameEquals(name))no = 15;
				else no = 999;
				setModel(no);
			}
		}
		
		/**
		 * Battery Ah to model Ah: with a model of 3.0 Ah and batteryCapacity of 1.5 Ah, 0.75 Ah
		 * becomes 1.5 Ah.
		 */
		private double capBattToModel(double capacity){
			return capacity*model.getCapacity(0.0)/batteryCapacity;
		}

		private double capModelToBatt(double capacity){
			return (capacity/model.getCapacity(0.0))*batteryCapacity;
		}

		/**
		 * Remaining divided by total at the given current, as a fraction from 0 to 1, not a
		 * percent.
		 */
		private double getSOC(double current){
			return this.getCapacity(current)/this.getBatteryCapacity(current);
		}
		
		public double getCapacity(double current){
			return getBatteryCapacity(current)-usedCapacity;
		}
		
		public double getBatteryCapacity(double current){
			return capModelToBatt(model.getCapacity(current));
		}
		
		/**
		 * Adds the internal-resistance term. A discharge current is negative, so with ri 0.03 and
		 * -2 A the voltage drops by 0.06 V. The result is for one cell; series is not applied.
		 */
		public double getVoltage(double capacity,double current){
			return this.model.getVoltage(capacity,current)+ri*current;
		}
		
		public double getEndVoltage(double current){
			return this.model.getEndVoltage(current);
		}
		
		public double getCapacityAtVoltage(double voltage,double current){
			return this.capModelToBatt(this.model.getCapacityAtVoltage(voltage, current));
		}
		
		// Adds the charge moved since the last update to the used capacity and recalculates the voltage
		private void update(){
			// Charge moved is -current * hours elapsed: current -1 A over dt = 3,600,000 ms gives
			// ddc = 1 Ah added to usedCapacity, while a positive (charging) current lowers it.
			long time = System.currentTimeMillis();
			long dt = time-timeMark;
			// timeMark advances before any clamping, so each interval is counted exactly once.
			timeMark = time;
			double ddc = -current/3600.0*dt/1000.0;
			usedCapacity += ddc;

			// The thresholds below are on the model's scale, so usedCapacity is converted first.
			double c = capBattToModel(usedCapacity);

			// Empty beyond the grace margin: voltage reads 0 and current is forced to 0.
			// usedCapacity is set from model.getCapacity at the old current, because current is
			// zeroed only afterwards.
			if (c > model.getCapacity(0.0) + model.graceCapacity()){
				voltage = 0.0;
				usedCapacity = capModelToBatt(model.getCapacity(current));
				current = 0.0;
			}else if (c<-model.graceCapacity()){
				voltage = this.model.getVoltage(c,0.0) * series;
				usedCapacity = 0.0;
				current = 0.0;
			}else{
				voltage = getVoltage(c,current) * series;
				// With a largest test current of 5 A, any |current| above 6.5 A makes the voltage
				// read 0.
				if (Math.abs(current) > model.getMaxCurrent()*1.3)voltage = 0.0; //Over current
			}
		}

		private String calculateOutput(){

			StringBuilder sb = new StringBuilder();

			// update runs first so the reported values include charge moved up to this moment.
			update();

			sb.append(nf.format(voltage));
			sb.append(" ");
			switch (outputFormat){
			case Capacity:sb.append(nf.format(getBatteryCapacity(current)-usedCapacity));break;
			case UsedCap:sb.append(nf.format(usedCapacity));break;
			}
			
			sb.append(" ");
			sb.append(nf.format(current));
			
			return sb.toString();

		}

		/**
		 * Setting the capacity also marks the battery as full.
		 */
		private void setBatteryCapacity(double batteryCapacity) {
			this.batteryCapacity = batteryCapacity;
			usedCapacity = 0.0;
		}
		
		/**
		 * Clamped to the range 0 to the battery capacity at the present current.
		 */
		private void setUsedCapacity(double usedCapacity) {
			double c = this.getBatteryCapacity(current);
			if (usedCapacity<0)usedCapacity = 0;
			if (usedCapacity>c)usedCapacity = c;
			this.usedCapacity = usedCapacity;
		}
		
		/**
		 * Sets the remaining capacity as capacity minus used, with the same clamp: a 3.0 Ah
		 * battery given 3.5 Ah ends with usedCapacity 0.
		 */
		private void setCurrentCapacity(double capacity) {
			double c = this.getBatteryCapacity(current);
			usedCapacity = c-capacity;
			if (usedCapacity<0)usedCapacity = 0;
			if (usedCapacity>c)usedCapacity = c;
		}
		
		/**
		 * Loads each model in turn and prints its data to standard output. It finishes with the
		 * default model loaded by the failing call, so earlier battery settings are lost.
		 */
		private void listAllInfo(){
			int i = 0;
			while (setModel(i)){
				System.out.println("Name: "+model.getName());
				System.out.println("Initial voltage: "+model.getInitialVoltages());
				System.out.println("End voltage: "+model.getEndVoltages());
				System.out.println("Capacity: "+model.getModelCapacities());
				System.out.println();
				i++;
			}
		}
		
		/**
		 * Commas become dots so "1,5" parses as 1.5, and tokens split on spaces or semicolons.
		 * Replies go to the inherited message queue. Setters below act only when at least two
		 * tokens are present and use only items[1]. Unknown commands are ignored, and the method
		 * always returns true.
		 */
		public synchronized boolean write(String msg){
			msg = msg.trim();
			msg = msg.replaceAll(",", ".");
			String [] items = msg.split("[ ;]+");
			if (items.length==0)return true;
			try{
				for (int i=0;i<items.length;i++)items[i]= items[i].trim();
				String cmd = items[0].toUpperCase();
				if (cmd.equals("VALUES?")){
					message.add(calculateOutput());
					return true;
				}
				if (cmd.equals("OUTPUTFORMAT")){
					for (OutputFormat of:OutputFormat.values()){
						// Case-insensitive; an unknown name leaves the format unchanged, and a
						// missing argument throws into the catch below.
						if (of.name().equalsIgnoreCase(items[1])){
							outputFormat = of;
							break;
						}							
					}
					return true;
				}
				if (cmd.equals("OUTPUTFORMAT?")){
					message.add(outputFormat.name());
					return true;
				}

				if (cmd.equals("MODELCAPACITY?")){
					// The optional current defaults to 0, and the reply is on the model's scale,
					// not the battery's.
					double curr = (items.length<2)?0.0:StringUtil.parseDoubleEE(items[1]);
					message.add(nf.format(model.getCapacity(curr)));
					return true;
				}
				if (cmd.equals("BATTERYCAPACITY?")){
					double curr = (items.length<2)?0.0:StringUtil.parseDoubleEE(items[1]);
					message.add(nf.format(this.getBatteryCapacity(curr)));
					return true;
				}
				if ((cmd.equals("BATTERYCAPACITY"))&&(items.length>1)){
					setBatteryCapacity(StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if (cmd.equals("CAPACITY?")){
					// Without an argument, uses the present current.
					double curr = (items.length<2)?current:StringUtil.parseDoubleEE(items[1]);
					message.add(nf.format(getCapacity(curr)));
					return true;
				}
				if ((cmd.equals("CAPACITY"))&&(items.length>1)){
					setCurrentCapacity(StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if (cmd.equals("USEDCAPACITY?")){
					message.add(nf.format(usedCapacity));
					return true;
				}
				if ((cmd.equals("USEDCAPACITY"))&&(items.length>1)){
					setUsedCapacity(StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if ((cmd.equals("ADD"))&&(items.length>1)){
					// Adds Ah to the remaining capacity, measured against the zero-current
					// batteryCapacity.
					setCurrentCapacity(batteryCapacity - usedCapacity + StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if ((cmd.equals("ADDPCT"))&&(items.length>1)){
					double c = this.getBatteryCapacity(current);
					// The argument is a fraction: with c = 3, used = 1 and 0.1, the remaining
					// capacity becomes 2 + 0.3 = 2.3 Ah.
					setCurrentCapacity(c - usedCapacity + c * StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if (cmd.equals("SOC?")){
					message.add(nf.format(getSOC(current)));
					return true;
				}
				if ((cmd.equals("SOC"))&&(items.length>1)){
					// The argument is a fraction of full, so 0.5 leaves half the capacity
					// remaining.
					setCurrentCapacity(this.getBatteryCapacity(current) * StringUtil.parseDoubleEE(items[1]));
					return true;
				}
				if (cmd.equals("CURRENT?")){
					message.add(nf.format(current));
					return true;
				}

				if ((cmd.equals("CURRENT"))&&(items.length>1)){
					// update must run before the new current is stored, so the elapsed interval is
					// charged at the old current.
					this.update();
					this.current = StringUtil.parseDoubleEE(items[1]);
					return true;
				}

				if (cmd.equals("RI?")){
					message.add(nf.format(ri));
					return true;
				}
				if ((cmd.equals("RI"))&&(items.length>1)){
					this.ri = StringUtil.parseDoubleEE(items[1]);
					return true;
				}
				if (cmd.equals("SERIES?")){
					message.add(Integer.toString(series));
					return true;
				}
				if ((cmd.equals("SERIES"))&&(items.length>1)){
					// Rounded to the nearest integer and raised to 1 if lower.
					this.series = (int)Math.round(StringUtil.parseDoubleEE(items[1]));
					if (series < 1)series = 1;
					return true;
				}
				if ((cmd.equals("CAPTOVOLT?"))&&(items.length>1)){
					double cap = StringUtil.parseDoubleEE(items[1]);
					double curr = (items.length<3)?0.0:StringUtil.parseDoubleEE(items[2]);
					// Converts remaining capacity to discharged capacity before looking up the
					// voltage.
					message.add(nf3.format(getVoltage(capBattToModel(this.getBatteryCapacity(0.0)-cap),curr)));
					return true;
				}
				if ((cmd.equals("VOLTTOCAP?"))&&(items.length>1)){
					double volt = StringUtil.parseDoubleEE(items[1]);
					double curr = (items.length<3)?0.0:StringUtil.parseDoubleEE(items[2]);
					message.add(nf3.format(this.getCapacityAtVoltage(volt, curr)));
					return true;
				}
				if ((cmd.equals("USEDCAPTOVOLT?"))&&(items.length>1)){
					double cap = StringUtil.parseDoubleEE(items[1]);
					double curr = (items.length<3)?0.0:StringUtil.parseDoubleEE(items[2]);
					message.add(nf3.format(getVoltage(capBattToModel(cap),curr)));
					return true;
				}


				if (cmd.equals("TESTCURRENTS?")){
					message.add(model.getTestCurrents());
					return true;
				}
				if (cmd.equals("MODEL?")){
					message.add("\""+model.getName()+"\"");
					return true;
				}
				if ((cmd.equals("MODEL"))&&(items.length>1)){
					StringBuilder sb = new StringBuilder();
					// Tokens are rejoined with single spaces so model names containing spaces
					// survive the split.
					for (int i = 1; i < items.length; i++){
						if (sb.length()>0)sb.append(" ");
						sb.append(items[i]);
					}

					setModel(StringUtil.unQuote(sb.toString()));
					return true;
				}
				if (cmd.equals("OPENVOLTAGE?")){
					// Voltage of one idle, full cell; series is not applied.
					message.add(nf3.format(this.getVoltage(0.0, 0.0)));
					return true;
				}
				if (cmd.equals("ENDVOLTAGE?")){
					message.add(nf3.format(this.getEndVoltage((items.length<2)?0.0:StringUtil.parseDoubleEE(items[1]))));
					return true;
				}
				if (cmd.equals("INITIALVOLTAGES?")){
					message.add("\""+model.getInitialVoltages()+"\"");
					return true;
				}
				if (cmd.equals("ENDVOLTAGES?")){
					message.add("\""+model.getEndVoltages()+"\"");
					return true;
				}
				if (cmd.equals("MODELCAPACITIES?")){
					message.add("\""+model.getModelCapacities()+"\"");
					return true;
				}
				if ((cmd.equals("*IDN?"))){
					message.add(idName);
				}

			}catch (Exception e){
				// Missing arguments and parse failures end here, are printed to standard output,
				// and still return true.
				e.printStackTrace(System.out);
			}
			return true;
		}

	}
	
}
