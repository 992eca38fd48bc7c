/*
 * Supplies the Fujitsu 9V Gold 6LR61 model for VirtualBatteryGenerator, built from the cell's
 * published nominal figures: alkaline 6LR61, six cells: open voltage 9.60 V, nominal voltage 9.0
 * V, end voltage 5.4 V; 0.55 Ah at 0.025 A; 0.4 Ah at 0.1 A. Each table runs in straight lines
 * from the open voltage at 0 Ah through the nominal voltage at half the capacity to the end
 * voltage at the capacity, as {voltage, discharged Ah} rows like the other BatteryData classes.
 */
package dk.talrozo.devices;

public class BatteryDataFujitsu9VGold {

	static VirtualBatteryGenerator.BatteryModel getModel() {

		VirtualBatteryGenerator.BatteryModel bm = new VirtualBatteryGenerator.BatteryModel("Fujitsu 9V Gold 6LR61", 9.6, 0.00, false);
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.025, data0025A));
		bm.addDataset(new VirtualBatteryGenerator.BatteryModelDataset(0.1, data01A));
		return bm;
	}

	private final static float	data0025A[][]	= { { 9.6f, 0.0f }, { 9.0f, 0.275f }, { 5.4f, 0.55f } };
	private final static float	data01A[][]	= { { 9.6f, 0.0f }, { 9.0f, 0.2f }, { 5.4f, 0.4f } };

}
