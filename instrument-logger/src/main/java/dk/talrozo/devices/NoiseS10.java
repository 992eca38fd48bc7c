/*
 * Product noise like NoiseBlue, but over ten samples; the constructor replaces the array that
 * NoiseViolet set up.
 */
package dk.talrozo.devices;

/**
 * The noise values are accummulated into a few past values value
 * then multiplied.
 * This produces less smoothening in the shape, then NoiseWhite
 */
public class NoiseS10 extends NoiseViolet {
	static final String noiseName = "S10";

	public NoiseS10() {
		last = new double[10];
	}
	
	public String getName() {
		return noiseName;
	}
}
