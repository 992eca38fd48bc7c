/*
 * Product noise like NoiseBlue, but over four samples; the constructor swaps in a four-slot array
 * after NoiseBlue's constructor ran.
 */
package dk.talrozo.devices;

/**
 * The noise values are accummulated into a few past values value
 * then multiplied.
 * This produces more movement in the shape, then NoiseWhite
 */
public class NoiseMult4 extends NoiseBlue {
	static final String noiseName = "M4";
	
	public NoiseMult4() {
		last = new double[4];
	}
	
	public String getName() {
		return noiseName;
	}
}
