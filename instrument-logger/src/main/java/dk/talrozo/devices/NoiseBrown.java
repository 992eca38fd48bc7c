/*
 * Brown noise made as a leaky running average of white noise, with the previous output held in
 * last.
 */
package dk.talrozo.devices;

/**
 * Brownian movement
 * 
 * This calculates a weighted moving average
 * of the Newest value from white noise and
 * the last value from the brown calculation.
 * The old value is weighted very small
 */
public class NoiseBrown extends NoiseWhite {
	static final String noiseName = "Brown";
	private double last = 0.0d;
	
	public NoiseBrown() {
		reset();
	}
	
	public String getName() {
		return noiseName;
	}
	
	public double getValue() {
		double a = 0.02d;
		// For example, last 0.5 and a sample of 1.0 give (0.5 + 0.02) / 1.02 ≈ 0.5098, so the
		// output drifts slowly.
		last = (last + a * super.getValue())/(1.0d+a);
		return last;
	}
	
	public void reset() {
		last = 0.0d;
	}
}
