/*
 * Byte-level number helpers. byteSwap reverses the byte order of a number held in a byte array,
 * turning a little-endian field into the big-endian order the readers assemble.
 */
package dk.talrozo.util;

public class NumberUtil {

	/**
	 * Returns a new array with the bytes in reverse order: {1,2,3,4} gives {4,3,2,1}. The argument
	 * is not changed.
	 */
	public static byte[] byteSwap(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		return r;
	}
}
