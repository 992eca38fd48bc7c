/*
 * Supplies the Eneloop AAA 800mAh model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: NiMH, open voltage of a charged cell 1.40 V, nominal voltage 1.2 V,
 * end voltage 1.0 V; 0.8 Ah at 0.16 A (0.2C, typical capacity). Each table runs in straight lines
 * from the open voltage at 0 Ah through the nominal voltage at half the capacity to the end
 * voltage at the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataEneloopAAA {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Eneloop AAA 800mAh", 1.4, 0.00, true);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.16, data016A));
		return bm;
	}

	private final static float	data016A[][]	= { { 1.4f, 0.0f }, { 1.2f, 0.4f }, { 1.0f, 0.8f } };

}
