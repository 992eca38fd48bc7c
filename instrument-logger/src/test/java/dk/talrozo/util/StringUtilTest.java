package dk.talrozo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The number and text rules that user fields, device replies and definition items rest on.
 */
class StringUtilTest {

	@Test
	void parseDoubleEEReadsSIPrefixesAndGivesNaNOnBadText() {
		assertEquals(4700.0, StringUtil.parseDoubleEE("4.7k"), 0.0);
		assertEquals(0.1, StringUtil.parseDoubleEE(" 100 m "), 0.0);
		assertEquals(2.2e-6, StringUtil.parseDoubleEE("2.2\u00B5"), 1e-21);
		assertEquals(1e-15, StringUtil.parseDoubleEE("1f"), 0.0);
		assertEquals(3e9, StringUtil.parseDoubleEE("3G"), 0.0);
		assertEquals(1.234567, StringUtil.parseDoubleEE("+1.234567E+00"), 0.0);
		assertEquals(-5e-4, StringUtil.parseDoubleEE("-.5m"), 0.0);
		for (String bad : new String[] { "", "5V", "abc", "1.2.3", "k", null })
			assertTrue(Double.isNaN(StringUtil.parseDoubleEE(bad)), "NaN for " + bad);
	}

	@Test
	void formatDoubleEEDigitsSpaceAndMinimumPrefix() {
		assertEquals("1.5k", StringUtil.formatDoubleEE(1500));
		assertEquals("1.5 k", StringUtil.formatDoubleEE(1500, true));
		assertEquals("5 ", StringUtil.formatDoubleEE(5, true));
		assertEquals("-2.2u", StringUtil.formatDoubleEE(-2.2e-6));
		assertEquals("1.23457", StringUtil.formatDoubleEE(1.2345678));
		assertEquals("12.35k", StringUtil.formatDoubleEE(12345, false, 4));
		assertEquals("1.000", StringUtil.formatDoubleEE(1, false, 4));
		assertEquals("1.00000k", StringUtil.formatDoubleEE(999.9996, false, 6));
		assertEquals("0.012m", StringUtil.formatDoubleEE(1.234e-5, false, 4, 'm'));
		assertEquals("0.0012", StringUtil.formatDoubleEE(0.001234, false, 5, '_'));
		// What the buttons send is read back to the same value.
		assertEquals(0.0470, StringUtil.parseDoubleEE(StringUtil.formatDoubleEE(0.047, false)), 1e-18);
	}

	@Test
	void integersTakeHexAndRefuseOtherText() {
		assertEquals(31, StringUtil.parseInt(" 0x1F "));
		assertEquals(-1, StringUtil.parseInt("0xFFFFFFFF"));
		assertEquals(0x8005L, StringUtil.parseLong("0x8005"));
		assertEquals(-16L, StringUtil.parseLong("-0x10"));
		assertThrows(NumberFormatException.class, () -> StringUtil.parseLong("3.0"));
		assertThrows(NumberFormatException.class, () -> StringUtil.parseInt("12a"));
		assertTrue(StringUtil.isInt("-42"));
		assertFalse(StringUtil.isInt("on"));
	}

	@Test
	void hexFormsOfBytesAndNumbers() {
		assertEquals("01 AB", StringUtil.hexN(new byte[] { 1, (byte) 0xAB }));
		assertEquals("646C", StringUtil.hexNN(new byte[] { 0x64, 0x6C }));
		assertEquals("FF", StringUtil.hex2((byte) -1));
		assertEquals("FFFF", StringUtil.hex4(-1));
		assertEquals("00000000000000FF", StringUtil.hex16(255));
		assertEquals("41 0D", StringUtil.hexString("A\r"));
		assertEquals("00000101", StringUtil.bin((byte) 5));
	}

	@Test
	void hmsTimes() {
		assertEquals(3723.5, StringUtil.parseHMS("1:02:03.5"), 0.0);
		assertEquals(-30.0, StringUtil.parseHMS("-0:30"), 0.0);
		assertEquals(12.5, StringUtil.parseHMS("12.5"), 0.0);
		assertThrows(NumberFormatException.class, () -> StringUtil.parseHMS("1:xx"));
		assertThrows(NumberFormatException.class, () -> StringUtil.parseHMS(""));
	}

	@Test
	void escapesDecodeAndPrintBack() {
		String s = StringUtil.decodeEscape("*IDN?\\r\\n\\x01\\u0042");
		assertEquals("*IDN?\r\n\u0001B", s);
		assertEquals("*IDN?\\r\\n\\x01B", StringUtil.printableString(s));
		assertEquals(s, StringUtil.decodeEscape(StringUtil.printableString(s)));
		assertEquals("a b", StringUtil.unQuote("\"a b\""));
		assertEquals("0.00001", StringUtil.fixNumber(Double.toString(1e-5)));
		assertEquals("1200", StringUtil.fixNumber("1200.0"));
	}

	@Test
	void lcmOfValuesWithAZeroEnds() {
		// The script function lcm with three or more values.
		assertEquals(0L, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MathUtil.lcm(new long[] { 0, 4, 6 })));
	}

	@Test
	void unicodeScriptFileReadsBack() throws Exception {
		// What writeFileAutoCharset writes for text that cp1252 cannot hold.
		File f = Files.createTempFile("script", ".txt").toFile();
		f.deleteOnExit();
		FileUtil.writeFile(f, "utf-16le", Arrays.asList("var s=\"\u03a9\u20ac\"", "s"));
		assertEquals(Arrays.asList("var s=\"\u03a9\u20ac\"", "s"), FileUtil.readFileAsListAutoCharset(f));
	}

	@Test
	void autoCharsetFilesReadBackAsWritten() throws Exception {
		File f = Files.createTempFile("script", ".txt").toFile();
		f.deleteOnExit();
		for (String s : new String[] { "#echo 25\u00b0C 3\u00b5A", "#echo 5\u03a9" }) {
			FileUtil.writeFileAutoCharset(f, Arrays.asList(s, "#echo \u00e6\u00f8\u00e5"));
			assertEquals(Arrays.asList(s, "#echo \u00e6\u00f8\u00e5"), FileUtil.readFileAsListAutoCharset(f));
			FileUtil.writeFileAutoCharset(f, s);
			assertEquals(s + "\r\n", FileUtil.readFileAsStringAutoCharset(f));
		}
		// A cp1252 file made elsewhere still reads.
		Files.write(f.toPath(), "25\u00b0C".getBytes("cp1252"));
		assertEquals(Arrays.asList("25\u00b0C"), FileUtil.readFileAsListAutoCharset(f));
	}

	@Test
	void matrixTextParsesBackAndWideRank() {
		Matrix m = new Matrix("1, 2; 3, 4");
		assertTrue(Matrix.isMatrix(m.toString()), m.toString());
		assertEquals(1, new Matrix("0, 0, 1").rank());
	}
}
