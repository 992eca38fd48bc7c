/*
 * Same exponential noise as NoiseExp3 with base 10, so range is recomputed as 9.
 */
package dk.talrozo.devices;

/**
 * Total 10 range, more low values
 */
public class NoiseExp10 extends NoiseExp3 {
	static final String noiseName = "Exp10";
	
	NoiseExp10() {
		super();
		base = 10;
		range = Math.pow(base, 1)-1;
	}

	public String getName() {
		return noiseName;
	}
	
}
