package dk.talrozo.dmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.dmm.DMMSupport.MeasurementFunction;

import org.junit.jupiter.api.Test;

/**
 * The meter frame decoders of dk.talrozo.dmm: the function and range bytes choose unit and scale, the status bits
 * sign, overload, duty cycle and Fahrenheit; a frame of another length is no reading.
 */
class DmmDecodersTest {

	/** Characters as the meters send them: each byte is 0x30 plus its value. */
	private static byte[] frame(String s) {
		return s.getBytes();
	}

	@Test
	void ut71eScalesByFunctionAndRange() {
		DecodeUNITUT71E d = new DecodeUNITUT71E();
		// digits 12345, range 2, DC volt: 12.345 V of a 40 V range
		DecoderDMM.DecodePack p = d.decode(frame("123452100"));
		assertEquals(MeasurementFunction.V_DC, p.function);
		assertEquals(12.345, p.value1, 1e-9);
		assertEquals(40, p.maxValue, 1e-9);
		// ohm (x100), range 1: 1.2345 * 1 * 100 = 123.45 ohm; the sign bit makes it negative
		p = d.decode(frame("123451404"));
		assertEquals(MeasurementFunction.OHM, p.function);
		assertEquals(-123.45, p.value1, 1e-9);
		// the sign bit on the frequency function means duty cycle: 5.0000 in range 3 (x100, /10) = 50.00 %
		p = d.decode(new byte[] { '5', '0', '0', '0', '0', '3', 0x3c, '0', '4' });
		assertEquals(MeasurementFunction.DUTY_CYCLE, p.function);
		assertEquals(50.0, p.value1, 1e-9);
		// Fahrenheit, range 0: 72.5 F is 22.5 C
		p = d.decode(new byte[] { '0', '0', '7', '2', '5', '0', 0x3d, '0', '0' });
		assertEquals(MeasurementFunction.TEMPERATURE, p.function);
		assertEquals(22.5, p.value1, 1e-9);
		// overload: digit value 10 in the first byte
		p = d.decode(new byte[] { ':', '0', '0', '0', '0', '2', '1', '0', '0' });
		assertTrue(p.overload);
		assertTrue(p.toString().contains("OL V DC"), p.toString());
		assertNull(d.decode(frame("12345210")));
	}

	@Test
	void es51922ReadsRangeFunctionAndFlags() {
		DecoderES51922 d = new DecoderES51922();
		// range 1 of the voltage function (22 V), digits 12345, DC: 12.345 V
		DecoderDMM.DecodePack p = d.decode(new byte[] { '1', '1', '2', '3', '4', '5', 0x3b, '0', '0', '0', '8', '0' });
		assertEquals(MeasurementFunction.V_DC, p.function);
		assertEquals(12.345, p.value1, 1e-9);
		assertEquals(22, p.maxValue, 1e-9);
		// resistance range 3: 123.45 kohm; sign and low battery
		p = d.decode(new byte[] { '3', '1', '2', '3', '4', '5', 0x33, '6', '0', '0', '0', '0' });
		assertEquals(MeasurementFunction.OHM, p.function);
		assertEquals(-123450, p.value1, 1e-6);
		assertTrue(p.lowBattery);
		// Hz/duty flag with judge on the voltage function: duty cycle, 0500 -> 50.0 %
		p = d.decode(new byte[] { '0', '0', '0', '5', '0', '0', 0x3b, '8', '0', '0', '1', '0' });
		assertEquals(MeasurementFunction.DUTY_CYCLE, p.function);
		assertEquals(50.0, p.value1, 1e-9);
		assertNull(d.decode(new byte[11]));
	}

	@Test
	void ms8040ReadsItsDigitsReversedAndItsRelativeAndFahrenheitFlags() {
		DecoderMastechMS8040 d = new DecoderMastechMS8040();
		// the same 12.345 V with the digits sent least significant first, in relative mode
		DecoderDMM.DecodePack p = d.decode(new byte[] { '1', '5', '4', '3', '2', '1', 0x3b, '0', '2', '0', '8', '0' });
		assertEquals(12.345, p.value1, 1e-9);
		assertEquals(DecoderDMM.Values.relative, p.values);
		// temperature with judge: 98.6 F (00986 sent as 68900, scale 1000 with vbar) is 37 C
		p = d.decode(new byte[] { '0', '6', '8', '9', '0', '0', 0x34, '8', '0', '0', '0', '4' });
		assertEquals(MeasurementFunction.TEMPERATURE, p.function);
		assertEquals(37.0, p.value1, 1e-9);
	}

	@Test
	void unitsPrefixesAndFunctionNames() {
		assertEquals("2.3 m", DMMSupport.formatValue(0.0023, true));
		assertEquals("2.5k", DMMSupport.formatValue(2500, false));
		assertEquals("1000", DMMSupport.formatValue(1000, false));
		assertEquals(MeasurementFunction.V_AC, DMMSupport.stringToFunction("ACV"));
		assertEquals(MeasurementFunction.A_DC, DMMSupport.stringToFunction("DCA"));
		assertEquals(MeasurementFunction.OHM4, DMMSupport.stringToFunction("4 wire resistance"));
		assertEquals("Ohm", DMMSupport.getUnit(MeasurementFunction.OHM4));
		assertEquals("CURR:AC", DMMSupport.getSCPIname(MeasurementFunction.A_AC));
	}
}
