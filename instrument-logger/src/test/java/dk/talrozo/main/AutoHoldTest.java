package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * A reading is held once it has stayed within the tolerance for the lock time and is above
 * the minimum; a reading that keeps moving is not.
 */
class AutoHoldTest {

	/** Feeds the values 50 ms apart and counts how many newValue held. */
	private static int feed(AutoHold ah, double... values) throws InterruptedException {
		int held = 0;
		for (double v : values) {
			if (ah.newValue(v))
				held++;
			Thread.sleep(50);
		}
		return held;
	}

	private static AutoHold autoHold() {
		AutoHold ah = new AutoHold(new JPanel());
		ah.setTolerance(0.01);
		ah.setLockTime(0.2);
		ah.setMinValue(0.5);
		return ah;
	}

	@Test
	void holdsASettledValueOnce() throws InterruptedException {
		AutoHold ah = autoHold();
		// 5.00 to 5.04 stays within 1% of 5.00; it is held once after 0.2 s, and not again while
		// it stays.
		assertEquals(1, feed(ah, 5.00, 5.02, 4.99, 5.01, 5.03, 5.04, 5.00, 5.02, 5.01, 5.00));
		assertEquals(Arrays.asList(5.03), ah.getSampleList());

		// a new value after a change is held as the next sample, shown first
		assertEquals(1, feed(ah, 0.0, 0.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0));
		assertEquals(Arrays.asList(5.03, 7.0), ah.getSampleList());
		assertEquals("7.00", ah.getSampleAsString(0, ValueFormat.formatD2));
		assertEquals("", ah.getSampleAsString(2, ValueFormat.formatD2));
	}

	@Test
	void doesNotHoldAMovingOrSmallValue() throws InterruptedException {
		AutoHold ah = autoHold();
		// rises 2% a step: never 0.2 s within 1%
		assertEquals(0, feed(ah, 1.00, 1.02, 1.04, 1.06, 1.08, 1.10, 1.12, 1.14, 1.16, 1.18));
		// steady, but not above the minimum
		assertEquals(0, feed(ah, 0.3, 0.3, 0.3, 0.3, 0.3, 0.3, 0.3));
		assertFalse(ah.getSampleList().size() > 0);
	}
}
