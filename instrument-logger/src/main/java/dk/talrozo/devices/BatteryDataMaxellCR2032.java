/*
 * Supplies the Maxell CR2032 220mAh model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: lithium manganese dioxide, open voltage 3.20 V, nominal voltage 3.0
 * V, end voltage 2.0 V; 0.22 Ah at 0.0002 A (standard discharge current). Each table runs in
 * straight lines from the open voltage at 0 Ah through the nominal voltage at half the capacity to
 * the end voltage at the capacity, as {voltage, discharged Ah} rows like the other BatteryData
 * classes.
 */
package dk.talrozo.devices;

public class BatteryDataMaxellCR2032 {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Maxell CR2032 220mAh", 3.2, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.0002, data00002A));
		return bm;
	}

	private final static float	data00002A[][]	= { { 3.2f, 0.0f }, { 3.0f, 0.11f }, { 2.0f, 0.22f } };

}
