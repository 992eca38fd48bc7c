/*
 * Supplies the Molicel INR21700-P42A 4200mAh model for VirtualBatteryGenerator, built from the
 * cell's published nominal figures: charge voltage 4.20 V as open voltage, nominal voltage 3.6 V,
 * cut-off 2.5 V; 4.2 Ah at 0.84 A (0.2C standard discharge, typical capacity); 4.0 Ah at 45.0 A
 * (maximum continuous current, given the minimum capacity). Each table runs in straight lines from
 * the open voltage at 0 Ah through the nominal voltage at half the capacity to the end voltage at
 * the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataMolicelINR21700_P42A {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Molicel INR21700-P42A 4200mAh", 4.2, 0.00, true);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.84, data084A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(45.0, data45A));
		return bm;
	}

	private final static float	data084A[][]	= { { 4.2f, 0.0f }, { 3.6f, 2.1f }, { 2.5f, 4.2f } };
	private final static float	data45A[][]	= { { 4.2f, 0.0f }, { 3.6f, 2.0f }, { 2.5f, 4.0f } };

}
