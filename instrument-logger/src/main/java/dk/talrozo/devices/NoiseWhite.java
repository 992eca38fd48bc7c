/*
 * Uniform white noise, which most of the other generators build on.
 */
package dk.talrozo.devices;

/**
 * Default random value
 *
 */
public class NoiseWhite extends NoiseInterface {
	static final String noiseName = "White";
	
	public NoiseWhite() {
	
	}

	public String getName() {
		return noiseName;
	}
	
	public double getValue() {
		// Maps Math.random's 0..1 onto -1..+1; for example, 0.25 becomes -0.5.
		return (Math.random()-0.5d)*2.0d;
	}

	public void reset() {
	}
}
