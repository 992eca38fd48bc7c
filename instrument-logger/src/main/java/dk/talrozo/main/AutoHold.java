/*
 * Holds a reading once it has settled, as the auto hold of a multimeter does. newValue gets every
 * reading: a reading more than the tolerance (a fraction of the value) away from the first reading
 * of the current run starts a new run. A run that has lasted the lock time and whose value is
 * above the minimum is held once: the value is added to the sample list and, with a TypeOption
 * other than None, typed into the focused window of another program followed by Enter, Down, Right
 * or Tab. PopupAutoHold and AutoHoldReadoutPanel each own one.
 */
package dk.talrozo.main;

import dk.talrozo.util.StringUtil;

import java.awt.Component;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

public class AutoHold {

	public enum TypeOption {
		None, WithEnter, WithDown, WithRight, WithTab
	}

	/**
	 * The popup or panel that shows the samples; nothing is typed while its window has the focus.
	 */
	private Component owner;

	/**
	 * Allowed deviation as a fraction of the value: 0.001 is 0.1%.
	 */
	private double tolerance = 0.001;
	/**
	 * Seconds a value must stay within the tolerance before it is held.
	 */
	private double lockTime = 1.0;
	/**
	 * The size of a value must be above this to be held.
	 */
	private double minValue = 0.0;
	private TypeOption typeOption = TypeOption.None;

	/**
	 * Held samples, oldest first.
	 */
	private List<Double> samples = Collections.synchronizedList(new ArrayList<Double>());
	private double currentValue = Double.NaN;
	/**
	 * First value and start time of the current run, and whether the run has been held.
	 */
	private double runValue = Double.NaN;
	private long runStart = 0;
	private boolean runHeld = false;

	public AutoHold(Component owner) {
		this.owner = owner;
	}

	/**
	 * Takes one reading and returns true when it is held.
	 */
	public synchronized boolean newValue(double value) {
		long now = System.currentTimeMillis();
		currentValue = value;
		if (Double.isNaN(runValue) || Math.abs(value - runValue) > Math.abs(runValue) * tolerance) {
			runValue = value;
			runStart = now;
			runHeld = false;
			return false;
		}
		if (runHeld || now - runStart < lockTime * 1000 || Math.abs(value) <= minValue)
			return false;
		runHeld = true;
		samples.add(value);
		type(value);
		return true;
	}

	/**
	 * Adds the current reading to the samples without waiting for it to settle.
	 */
	public synchronized void addSampleDirect() {
		if (!Double.isNaN(currentValue))
			samples.add(currentValue);
	}

	public synchronized void reset() {
		samples.clear();
		currentValue = Double.NaN;
		runValue = Double.NaN;
		runHeld = false;
	}

	public double getCurrentValue() {
		return currentValue;
	}

	public List<Double> getSampleList() {
		return samples;
	}

	/**
	 * Sample number index counted from the newest (0), formatted; empty when there is no such
	 * sample.
	 */
	public String getSampleAsString(int index, ValueFormat.ValueFormatter format) {
		synchronized (samples) {
			int i = samples.size() - 1 - index;
			if (i < 0)
				return "";
			return format.formatDisplay(samples.get(i));
		}
	}

	/**
	 * Tolerance in percent, lock time and minimum value, as #AutoHold takes them after the channel.
	 */
	public String generateParams() {
		return StringUtil.formatDoubleEE(tolerance * 100, false) + " " + StringUtil.formatDoubleEE(lockTime, false) + " "
				+ StringUtil.formatDoubleEE(minValue, false);
	}

	/**
	 * Types the value with the locale's decimal separator, then the key of the type option.
	 */
	private void type(double value) {
		int endKey;
		switch (typeOption) {
		case WithEnter:
			endKey = KeyEvent.VK_ENTER;
			break;
		case WithDown:
			endKey = KeyEvent.VK_DOWN;
			break;
		case WithRight:
			endKey = KeyEvent.VK_RIGHT;
			break;
		case WithTab:
			endKey = KeyEvent.VK_TAB;
			break;
		default:
			return;
		}
		Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		if (w != null && w.isFocused())
			return;
		try {
			Robot robot = new Robot();
			String s = Double.toString(value).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
			for (char c : s.toCharArray()) {
				int key = KeyEvent.getExtendedKeyCodeForChar(c);
				boolean shift = Character.isUpperCase(c);
				if (shift)
					robot.keyPress(KeyEvent.VK_SHIFT);
				robot.keyPress(key);
				robot.keyRelease(key);
				if (shift)
					robot.keyRelease(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(endKey);
			robot.keyRelease(endKey);
		} catch (Exception e) {
			// No keyboard to type on (headless) or an unknown key: the value is only listed.
			e.printStackTrace(System.out);
		}
	}

	public double getTolerance() {
		return tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	public double getLockTime() {
		return lockTime;
	}

	public void setLockTime(double lockTime) {
		this.lockTime = lockTime;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public TypeOption getTypeOption() {
		return typeOption;
	}

	public void setTypeOption(TypeOption typeOption) {
		this.typeOption = typeOption;
	}
}
