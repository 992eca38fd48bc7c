/*
 * Supplies the Duracell Plus AA model for VirtualBatteryGenerator, built from the cell's published
 * nominal figures: alkaline LR6, open voltage 1.60 V, nominal voltage 1.5 V, end voltage 0.8 V;
 * 2.85 Ah at 0.025 A; 2.0 Ah at 0.25 A; 0.9 Ah at 1.0 A. Each table runs in straight lines from
 * the open voltage at 0 Ah through the nominal voltage at half the capacity to the end voltage at
 * the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataDuracellPlusAA {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Duracell Plus AA", 1.6, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.025, data0025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.25, data025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(1.0, data1A));
		return bm;
	}

	private final static float	data0025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 1.425f }, { 0.8f, 2.85f } };
	private final static float	data025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 1.0f }, { 0.8f, 2.0f } };
	private final static float	data1A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.45f }, { 0.8f, 0.9f } };

}
