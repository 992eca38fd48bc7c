/*
 * Gives noise whose magnitude is base^r - 1 for a uniform r, scaled by 1/range and given a random
 * sign, so small values are more likely than large ones.
 */
package dk.talrozo.devices;

/**
 * Total 3 range, more low values
 */
public class NoiseExp3 extends NoiseInterface {
	static final String noiseName = "Exp3";

	protected int base = 3;
	/**
	 * range is computed once from base 3; subclasses must recompute it after changing base.
	 */
	protected double range = Math.pow(base, 1)-1;

	NoiseExp3() {
	}

	public String getName() {
		return noiseName;
	}
	
	@Override
	public double getValue() {
		double s = Math.random() >= 0.5d ? 1/range : -1/range; 
		// With base 3, r = 0.5 gives about 0.732, which becomes ±0.366 after scaling by 1/2.
		double v = Math.pow(base, Math.random())-1;
		return v*s;
	}
	
	@Override
	public void reset() {
	}
}
