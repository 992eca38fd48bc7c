/*
 * Supplies the Kodak Heavy Duty AA model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: zinc chloride R6, open voltage 1.60 V, nominal voltage 1.5 V, end
 * voltage 0.9 V; 1.1 Ah at 0.025 A; 0.4 Ah at 0.25 A. Each table runs in straight lines from the
 * open voltage at 0 Ah through the nominal voltage at half the capacity to the end voltage at the
 * capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataKodakHeavyDutyAA {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Kodak Heavy Duty AA", 1.6, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.025, data0025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.25, data025A));
		return bm;
	}

	private final static float	data0025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.55f }, { 0.9f, 1.1f } };
	private final static float	data025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.2f }, { 0.9f, 0.4f } };

}
