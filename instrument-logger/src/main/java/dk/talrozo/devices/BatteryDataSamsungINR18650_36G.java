/*
 * Supplies the Samsung INR18650-36G 3600mAh model for VirtualBatteryGenerator, built from the
 * cell's published nominal figures: charge voltage 4.20 V as open voltage, nominal voltage 3.6 V,
 * cut-off 2.5 V; 3.6 Ah at 0.72 A (0.2C standard discharge, typical capacity); 3.45 Ah at 10.0 A
 * (maximum continuous current, given the minimum capacity). Each table runs in straight lines from
 * the open voltage at 0 Ah through the nominal voltage at half the capacity to the end voltage at
 * the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataSamsungINR18650_36G {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Samsung INR18650-36G 3600mAh", 4.2, 0.00, true);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.72, data072A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(10.0, data10A));
		return bm;
	}

	private final static float	data072A[][]	= { { 4.2f, 0.0f }, { 3.6f, 1.8f }, { 2.5f, 3.6f } };
	private final static float	data10A[][]	= { { 4.2f, 0.0f }, { 3.6f, 1.725f }, { 2.5f, 3.45f } };

}
