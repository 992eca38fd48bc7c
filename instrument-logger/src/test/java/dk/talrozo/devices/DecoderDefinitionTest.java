package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The decoder DMM2 builds from a definition (#subDriver Definition), here the LCD meter of
 * stubs/families/definitions-meter: sign, point and prefix flags, a display that shows no number, and packets of
 * the wrong length.
 */
class DecoderDefinitionTest {

	/** Segment bits as the definition's #segments pgfedcba lays them out. */
	private static int digit(String segments) {
		int b = 0;
		for (char c : segments.toCharArray())
			b |= 1 << "abcdefgp".indexOf(c);
		return b;
	}

	@Test
	void signPointPrefixOverloadAndLength() {
		ManageDeviceDefinitions defs = new ManageDeviceDefinitions();
		defs.loadDefinitions(new File("../stubs/families/definitions-meter/MeterSimDMM2.txt"));
		DecoderDefinition d = new DecoderDefinition(defs.findDeviceDefintionFromName("MeterSim DMM2"));
		int one = digit("bc"), two = digit("abged"), five = digit("afgcd"), point = digit("p");
		// "12.50" (the point lit left of the third digit) with the sign, DC, unit A and prefix m flags: -12.5 mA
		byte[] packet = { (byte) 0xa5, (byte) one, (byte) two, (byte) (five | point), (byte) digit("abcdef"), (byte) 0xa0, 0x40,
				0x20, 0 };
		assertTrue(d.decode(packet));
		assertEquals("ADC", d.getMode());
		assertEquals(-12.5e-3, d.getValue(), 1e-12);
		// " OL " is no number: an overload, positive whatever the sign flag says
		packet = new byte[] { (byte) 0xa5, 0, (byte) digit("abcdef"), (byte) digit("fed"), 0, (byte) 0xa0, (byte) 0x80, 0, 0 };
		assertTrue(d.decode(packet));
		assertEquals(Double.POSITIVE_INFINITY, d.getValue());
		// a packet cut short is rejected and leaves no value
		assertFalse(d.decode(new byte[] { (byte) 0xa5, (byte) one, (byte) two, 0, 0, 0, (byte) 0x80, 0 }));
		assertTrue(Double.isNaN(d.getValue()));
	}
}
