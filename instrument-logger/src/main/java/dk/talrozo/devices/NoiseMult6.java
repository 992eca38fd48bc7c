/*
 * Product noise like NoiseBlue, but over six samples; the constructor swaps in a six-slot array
 * after NoiseBlue's constructor ran.
 */
package dk.talrozo.devices;

/**
 * The noise values are accummulated into a few past values value
 * then multiplied.
 * This produces more movement in the shape, then NoiseWhite
 */
public class NoiseMult6 extends NoiseBlue {
	static final String noiseName = "M6";
	
	public NoiseMult6() {
		last = new double[6];
	}
	
	public String getName() {
		return noiseName;
	}
}
