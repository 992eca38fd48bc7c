/*
 * Abstract base for the noise generators, each with a name and a stream of values from getValue.
 * getGenerator is the factory that turns a name into a new instance, each with its own state.
 */
package dk.talrozo.devices;

/**
 * Interface for the different noise functions
 *
 */
public abstract class NoiseInterface {
	/**
	 * Get the name of the noise type
	 */
	public abstract String getName();
	/** 
	 * Get the value between -1 and +1.
	 */
	public abstract double getValue();
	/**
	 * Reset the internal arrays etc.
	 */
	public void reset() { }
	/**
	 * Create an instance of the noisetype
	 */
	public static NoiseInterface getGenerator(String name) {
		// Names are trimmed and compared ignoring case; an unknown name returns null, which
		// callers must check for.
		name = name.trim();
		if (name.equalsIgnoreCase("White"))
			return new NoiseWhite();
		if (name.equalsIgnoreCase("Pink"))
			return new NoisePink();
		if (name.equalsIgnoreCase("Brown"))
			return new NoiseBrown();
		if (name.equalsIgnoreCase("M2"))
			return new NoiseBlue();
		if (name.equalsIgnoreCase("Violet"))
			return new NoiseViolet();
		if (name.equalsIgnoreCase("S10"))
			return new NoiseS10();
		// Each name here equals the getName of the class it creates, so "Blue" gives NoiseMult2
		// and "M2" gives NoiseBlue, and a stored name recreates the same type.
		if (name.equalsIgnoreCase("Blue"))
			return new NoiseMult2();
		if (name.equalsIgnoreCase("M4"))
			return new NoiseMult4();
		if (name.equalsIgnoreCase("M6"))
			return new NoiseMult6();
		if (name.equalsIgnoreCase("Exp3"))
			return new NoiseExp3();
		if (name.equalsIgnoreCase("Exp10"))
			return new NoiseExp10();
		if (name.equalsIgnoreCase("Exp30"))
			return new NoiseExp30();
		if (name.equalsIgnoreCase("Exp100"))
			return new NoiseExp100();
		return null;
	}

}
