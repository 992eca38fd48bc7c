/*
 * Supplies the Kodak Heavy Duty AAA model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: zinc chloride R03, open voltage 1.60 V, nominal voltage 1.5 V, end
 * voltage 0.9 V; 0.45 Ah at 0.025 A; 0.25 Ah at 0.1 A. Each table runs in straight lines from the
 * open voltage at 0 Ah through the nominal voltage at half the capacity to the end voltage at the
 * capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataKodakHeavyDutyAAA {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Kodak Heavy Duty AAA", 1.6, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.025, data0025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.1, data01A));
		return bm;
	}

	private final static float	data0025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.225f }, { 0.9f, 0.45f } };
	private final static float	data01A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.125f }, { 0.9f, 0.25f } };

}
