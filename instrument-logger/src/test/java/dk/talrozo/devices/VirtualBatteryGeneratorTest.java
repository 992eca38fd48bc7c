package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.comm.CommInterface;

import org.junit.jupiter.api.Test;

/**
 * The battery generator, with its default model, gives a voltage that falls while a load
 * current discharges it.
 */
class VirtualBatteryGeneratorTest {

	private static double volts(CommInterface ci) {
		return Double.parseDouble(ci.writeRead("VALUES?").split(" ")[0]);
	}

	@Test
	void voltageFallsUnderLoad() throws InterruptedException {
		VirtualBatteryGenerator vbg = new VirtualBatteryGenerator(ManageDeviceDefinitions.getDeviceDefinitionUnknown());
		CommInterface ci = vbg.getCommInterface(null);
		ci.open();
		assertEquals("\"Duracell Plus AA\"", ci.writeRead("MODEL?"));
		assertEquals(1.6, volts(ci), 1e-6);

		// A tiny battery, so one second at 1 A uses most of it.
		ci.write("BATTERYCAPACITY 0.0005");
		ci.write("CURRENT -1");
		double v0 = volts(ci);
		Thread.sleep(400);
		double v1 = volts(ci);
		Thread.sleep(400);
		double v2 = volts(ci);
		assertTrue(v0 > v1 && v1 > v2 && v2 > 0, v0 + " " + v1 + " " + v2);
		assertEquals("-1", ci.writeRead("CURRENT?"));
	}
}
