/*
 * Produces noise as the product of the newest white noise samples kept in the sliding window last.
 * Subclasses widen the window by replacing the array in their constructors.
 */
package dk.talrozo.devices;

/**
 * The noise values are accummulated into a few past values value
 * then multiplied.
 * This produces more movement in the shape, then NoiseWhite
 */
public class NoiseBlue extends NoiseWhite {
	static final String noiseName = "M2";
	
	protected double last[] = new double[2];

	public NoiseBlue() {
		reset();
	}
	
	public String getName() {
		return noiseName;
	}
	
	public double getValue() {
		// Shifts the window one slot, puts a fresh sample in slot 0 and multiplies all slots; two
		// slots of 0.5 and -0.5 give -0.25, so products cluster near 0.
		for (int i = last.length-1 ; i > 0 ; i--)
			last[i] = last[i-1];
		last[0] = super.getValue();
		double v = 1.0;
		for (int i = 0 ; i < last.length ; i++)
			v *= last[i];
		return v;
	}

	public void reset() {
		// Fills every slot with a real sample so the first product is not built from zeros.
		for (int i = 0 ; i < last.length ; i++)
			last[i] = super.getValue();
	}	
}
