/*
 * Same exponential noise as NoiseExp3 with base 100, so range is recomputed as 99.
 */
package dk.talrozo.devices;

/**
 * Total 100 range, more low values
 */
public class NoiseExp100 extends NoiseExp3 {
	static final String noiseName = "Exp100";
	
	NoiseExp100() {
		super();
		base = 100;
		range = Math.pow(base, 1)-1;
	}

	public String getName() {
		return noiseName;
	}
	
}
