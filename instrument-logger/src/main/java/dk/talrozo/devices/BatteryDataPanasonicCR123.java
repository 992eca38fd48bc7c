/*
 * Supplies the Panasonic CR123A 1550mAh model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: lithium manganese dioxide, open voltage 3.20 V, nominal voltage 3.0
 * V, end voltage 2.0 V; 1.55 Ah at 0.02 A (standard discharge current). Each table runs in
 * straight lines from the open voltage at 0 Ah through the nominal voltage at half the capacity to
 * the end voltage at the capacity, as {voltage, discharged Ah} rows like the other BatteryData
 * classes.
 */
package dk.talrozo.devices;

public class BatteryDataPanasonicCR123 {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Panasonic CR123A 1550mAh", 3.2, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.02, data002A));
		return bm;
	}

	private final static float	data002A[][]	= { { 3.2f, 0.0f }, { 3.0f, 0.775f }, { 2.0f, 1.55f } };

}
