/*
 * Pink noise made from white noise fed through six filter states, b0 to b5, with different decay
 * factors, plus a delayed term b6. The states persist between calls, and reset sets them all to
 * zero.
 */
package dk.talrozo.devices;

/**
 * Pink noise.
 *
 * This calculates contributions from a couple of different frequencies
 * The the previous value from each frequency is mixed with
 * a random value. The faster the frequency, the smaller the contribution
 * from the last value. This mimics the behaviour of the capcitator in the fliter
 */
public class NoisePink extends NoiseWhite {
	static final String noiseName = "Pink";
	private double b0, b1, b2, b3, b4, b5, b6;
	
	public NoisePink() {
		reset();
	}
	
	public String getName() {
		return noiseName;
	}
	
	public double getValue() {
		double v;
		double white = super.getValue();
		b0 = 0.99886 * b0 + white * 0.0555179;
		b1 = 0.99332 * b1 + white * 0.0750759;
		b2 = 0.96900 * b2 + white * 0.1538520;
		b3 = 0.86650 * b3 + white * 0.3104856;
		b4 = 0.55000 * b4 + white * 0.5329522;
		// The negative factor flips b5's sign each step, which adds a fast-alternating part.
		b5 = -0.7616 * b5 - white * 0.0168980;
		// b6 is added before it is updated, so it carries the previous sample's share.
		v = b0 + b1 + b2 + b3 + b4 + b5 + b6 + white * 0.5362;
		v *= 0.11; // (roughly) compensate for gain
		b6 = white * 0.115926;
		return v;
	}
	
	public void reset() {
		b0 = b1 = b2 = b3 = b4 = b5 = b6 = 0.0;
	}
}
