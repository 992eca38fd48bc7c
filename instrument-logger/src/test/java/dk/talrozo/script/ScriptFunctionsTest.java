package dk.talrozo.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.vars.Var;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The script language as an "=" line of the Commands tab runs it: CommandProcessor hands the text
 * after '=' to its environment's Script, and the function table is filled by Functions.addAll.
 */
class ScriptFunctionsTest {

	private static Script script;

	@BeforeAll
	static void setUp() {
		Functions.addAll();
		script = new Script();
	}

	private static double calc(String line) {
		return script.execute(line).asDouble();
	}

	@Test
	void electronicProbabilityPolyfitColourAndTextFunctions() throws Exception {
		// Divider 12 V over 1k and 2k, read as a struct field.
		assertEquals(8.0, calc("var d=vdiv(12,1k,2k); d.Vout"), 1e-12);
		assertEquals(0.004, calc("d.current"), 1e-15);
		// NTC 10k/3950: R0 at 25 °C, and at 0 °C r0·exp(beta·(1/273.15-1/298.15)).
		assertEquals(25.0, calc("var c=ntcCoef(10000,3950); ntc(c,10000)"), 1e-9);
		assertEquals(10000 * Math.exp(3950 * (1 / 273.15 - 1 / 298.15)), calc("ntcT(c,0)"), 1e-6);
		// Three measured points give Steinhart-Hart coefficients that reproduce each point.
		assertEquals(50.0, calc("var sh=ntcCoef(32650,0,10000,25,3603,50); ntc(sh,3603)"), 1e-9);
		// Standard series: nearest E12 value, and a parallel pair beating a single part.
		assertEquals(4700.0, calc("findE(12,4600)"), 0.0);
		Var r = script.execute("findR(12,4600)");
		assertEquals("Parallel", r.get("type").asString());
		assertEquals(4600.0, 1 / (1 / r.get("R1").asDouble() + 1 / r.get("R2").asDouble()), 4600 * 1e-3);
		// PT100 at 100 °C and a KTY81-110 at its reference.
		assertEquals(100.0, calc("rtd(\"PT100\",138.5055)"), 1e-3);
		assertEquals(25.0, calc("ptc(\"KTY81-110\",1000)"), 1e-9);
		// Probability.
		assertEquals(0.8413447460685429, calc("normDL(1)"), 1e-12);
		assertEquals(1.959963984540054, calc("normDLx(0.975)"), 1e-9);
		assertEquals(10.0, calc("nCr(5,2)"), 0.0);
		// 1 + x + x² through four points, coefficients lowest power first.
		double[] p = script.execute("polyfit(2,array(0,1,2,3),array(1,3,7,13))").asVector().getVec();
		assertEquals(3, p.length);
		for (double a : p)
			assertEquals(1.0, a, 1e-9);
		// Colour by name, blended half way.
		assertEquals(new Color(128, 128, 128), script.execute("colorBlend(color(\"white\"),color(\"black\"),50)").asColor());
		// Text with an SI prefix, and a shell command run in a given folder.
		assertEquals(4700.0, calc("doubleSI(\"4.7k\")"), 0.0);
		Path dir = Files.createTempDirectory("util").toRealPath();
		String out = script.execute("executeDos(\"pwd\",\"" + dir + "\",5000)").asString();
		assertEquals(dir.toString(), out.trim());
		long t = System.currentTimeMillis();
		script.execute("executeDos(\"sleep 5\",\"\",300)");
		assertTrue(System.currentTimeMillis() - t < 3000, "time-out ends the program");
	}

	@Test
	void breakInNestedLoopAndUntakenReturn() {
		// A loop inside an if ends at its break, and a return in an untaken branch does not end the run.
		assertEquals(3.0, calc("var i=0; var n=0; if 1 for i=1 to 10 do n=i; if i>=3 break; endif endfor endif; n"), 0.0);
		assertEquals(7.0, calc("var r=0; if 0 return 5; endif; r=7; r"), 0.0);
	}

	@Test
	void complexFromTextWithOnlyImaginaryPartAndLeadingMinus() {
		// "-4j" has no real part; its sign is not a split between two parts.
		Var c = script.execute("complex(\"-4j\")");
		assertEquals(0.0, c.asComplex().real(), 0.0);
		assertEquals(-4.0, c.asComplex().imag(), 0.0);
	}

	@Test
	void longFromTextBeyondLongRangeIsRefused() {
		// 2^64 + 1 must not wrap around to 1.
		assertThrows(RuntimeException.class, () -> script.execute("long(\"18446744073709551617\")"));
	}

	@Test
	void assignmentKeepsTheDeclaredTypeOfATypeLockedVariable() {
		// As a start option "rate={double}1" declares it; assigning a whole number keeps a double.
		Var.gl.getCreate("lockedRate").setAuto("{double}1");
		script.execute("lockedRate=7");
		assertEquals("double", script.execute("type(lockedRate)").asString());
		assertEquals(7.0, calc("lockedRate"), 0.0);
	}

	@Test
	void clonedDateKeepsItsFormat() {
		// setFormat takes the short letters (mm month, nn minute); the copy must print as the original.
		assertEquals("05/03-2024", script.execute("var d=date(2024,3,5); d.setFormat(\"dd/mm-yyyy\"); clone(d)").asString());
	}

	@Test
	void firstAndLastCharsWithNegativeCount() {
		// A count below zero is clamped like one above the length, giving an empty text.
		assertEquals("", script.execute("\"hello\".firstChars(-1)").asString());
		assertEquals("", script.execute("\"hello\".lastChars(-2)").asString());
	}

	@Test
	void quadraticEquationGivesBothRoots() {
		// x² - 3x + 2 has the roots 2 and 1, in that order.
		Var r = script.execute("qeq(1,-3,2)");
		assertEquals(2, r.getSize());
		assertEquals(2.0, r.get(0).asDouble(), 1e-12);
		assertEquals(1.0, r.get(1).asDouble(), 1e-12);
	}
}
