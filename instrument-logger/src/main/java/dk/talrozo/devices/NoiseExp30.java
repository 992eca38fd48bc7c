/*
 * Same exponential noise as NoiseExp3 with base 30, so range is recomputed as 29.
 */
package dk.talrozo.devices;

/**
 * Total 30 range, more low values
 */
public class NoiseExp30 extends NoiseExp3 {
	static final String noiseName = "Exp30";
	
	NoiseExp30() {
		super();
		base = 30;
		range = Math.pow(base, 1)-1;
	}

	public String getName() {
		return noiseName;
	}
	
}
