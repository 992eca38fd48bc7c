/*
 * Product noise like NoiseBlue, but over four samples; the constructor swaps in a four-slot array
 * after NoiseBlue's constructor ran.
 */
package dk.talrozo.devices;

/**
 * The noise values are accummulated into a few past values value
 * then multiplied.
 * This produces less smoothening in the shape, then NoiseWhite
 */
public class NoiseViolet extends NoiseBlue {
	static final String noiseName = "Violet";

	public NoiseViolet() {
		last = new double[4];
	}
	
	public String getName() {
		return noiseName;
	}
}
