/*
 * Averages the newest two white noise samples held in a sliding window. Values stay within -1..+1
 * and change less abruptly than plain white noise.
 */
package dk.talrozo.devices;

/**
 * The noise values are accummulated into a few past values value
 * then added.
 * This produces more movement in the shape, then NoiseWhite
 */
public class NoiseMult2 extends NoiseWhite {
	static final String noiseName = "Blue";
	
	protected double last[] = new double[2];

	public NoiseMult2() {
		reset();
	}
	
	public String getName() {
		return noiseName;
	}
	
	public double getValue() {
		// For example, a window of [0.4, -0.2] and a new sample of 0.8 becomes [0.8, 0.4] and
		// returns 0.6.
		for (int i = last.length-1 ; i > 0 ; i--)
			last[i] = last[i-1];
		last[0] = super.getValue();
		double v = 0.0;
		for (int i = 0 ; i < last.length ; i++)
			v += last[i];
		return v/last.length;
	}

	public void reset() {
		// Fills the window with real samples so early averages are not pulled toward 0.
		for (int i = 0 ; i < last.length ; i++)
			last[i] = super.getValue();
	}	
}
