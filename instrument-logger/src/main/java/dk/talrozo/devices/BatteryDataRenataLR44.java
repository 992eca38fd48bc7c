/*
 * Supplies the Renata LR44 model for VirtualBatteryGenerator, built from the cell's published
 * nominal figures: alkaline button cell, open voltage 1.60 V, nominal voltage 1.5 V, end voltage
 * 0.9 V; 0.15 Ah at 0.00022 A (1.5 V into the 6.8 kOhm standard load). Each table runs in straight
 * lines from the open voltage at 0 Ah through the nominal voltage at half the capacity to the end
 * voltage at the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataRenataLR44 {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Renata LR44", 1.6, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.00022, data000022A));
		return bm;
	}

	private final static float	data000022A[][]	= { { 1.6f, 0.0f }, { 1.5f, 0.075f }, { 0.9f, 0.15f } };

}
