/*
 * Supplies the Duracell Plus AAA model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: alkaline LR03, open voltage 1.60 V, nominal voltage 1.5 V, end
 * voltage 0.8 V; 1.2 Ah at 0.025 A; 0.8 Ah at 0.25 A; 0.5 Ah at 0.5 A. Each table runs in straight
 * lines from the open voltage at 0 Ah through the nominal voltage at half the capacity to the end
 * voltage at the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataDuracellPlusAAA {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Duracell Plus AAA", 1.6, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.025, data0025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.25, data025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.5, data05A));
		return bm;
	}

	private final static float	data0025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.6f }, { 0.8f, 1.2f } };
	private final static float	data025A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.4f }, { 0.8f, 0.8f } };
	private final static float	data05A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.25f }, { 0.8f, 0.5f } };

}
