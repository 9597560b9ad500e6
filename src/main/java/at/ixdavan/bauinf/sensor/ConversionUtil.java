package at.ixdavan.bauinf.sensor;

import java.util.Map;
import java.util.TreeMap;

/**
 * Big-endian conversions between Java numbers and int arrays that hold one byte per element.
 */
public class ConversionUtil {
	/** the 8 least significant bits represented as an integer */
	public static final int LSB_MASK = 0xFF;

	/**
	 * Maps a decimal value (0-15) to its hex digit.
	 */
	public static final Map<Integer, String> DEC_TO_HEX = new TreeMap<Integer, String>();
	static {
		DEC_TO_HEX.put(0, "0");
		DEC_TO_HEX.put(1, "1");
		DEC_TO_HEX.put(2, "2");
		DEC_TO_HEX.put(3, "3");
		DEC_TO_HEX.put(4, "4");
		DEC_TO_HEX.put(5, "5");
		DEC_TO_HEX.put(6, "6");
		DEC_TO_HEX.put(7, "7");
		DEC_TO_HEX.put(8, "8");
		DEC_TO_HEX.put(9, "9");
		DEC_TO_HEX.put(10, "A");
		DEC_TO_HEX.put(11, "B");
		DEC_TO_HEX.put(12, "C");
		DEC_TO_HEX.put(13, "D");
		DEC_TO_HEX.put(14, "E");
		DEC_TO_HEX.put(15, "F");
	}

	/**
	 * Reads two bytes from input as a unsigned short (starting at startIdx).
	 * 
	 * @param input
	 *            the input bytes.
	 * @param startIdx
	 *            the start index.
	 * @return two bytes from input as a unsigned short.
	 */
	public static final int readUnsignedShort(final int input[],
			final int startIdx) {
		// Masking keeps only the low 8 bits of each element, so the result is always 0-65535.
		// Example: {0x12, 0x34} gives 0x1234 = 4660.
		int msb = input[startIdx] & LSB_MASK;
		int lsb = input[startIdx + 1] & LSB_MASK;
		return (msb << 8) + lsb;
	}

	/**
	 * Reads two bytes from input as a short (starting at startIdx).
	 * 
	 * @param input
	 *            the input bytes.
	 * @param startIdx
	 *            the start index.
	 * @return two bytes from input as a short.
	 */

	public static final short readShort(final int input[], final int startIdx) {
		// The cast keeps the low 16 bits as two's complement, so {0xFF, 0xFE} gives -2.
		return (short) readUnsignedShort(input, startIdx);
	}

	/**
	 * Reads four bytes from input as a unsigned integer (starting at startIdx).
	 * 
	 * @param input
	 *            the input bytes.
	 * @param startIdx
	 *            the start index.
	 * @return four bytes from input as a unsigned integer.
	 */
	public static final long readUnsignedInt(final int input[],
			final int startIdx) {
		long value = 0L;
		for (int i = 0; i < 4; i++) {
			// Unlike readUnsignedShort, the elements are not masked, so each must already be
			// 0-255. Example: {0, 0, 1, 0} gives 256.
			value += (long) input[startIdx + i] << (3 - i) * 8;
		}
		return value;
	}

	/**
	 * Reads four bytes from input as a integer (starting at startIdx).
	 * 
	 * @param input
	 *            the input bytes.
	 * @param startIdx
	 *            the start index.
	 * @return four bytes from input as a integer.
	 */
	public static final int readInt(final int input[], final int startIdx) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Each element must be 0-255. A high first byte lands in the sign bit, so {0xFF, 0xFF,
			// 0xFF, 0xFF} gives -1.
			value += input[startIdx + i] << (3 - i) * 8;
		}
		return value;
	}

	/**
	 * Reads four bytes from input as a float (starting at startIdx).
	 * 
	 * @param input
	 *            the input bytes.
	 * @param startIdx
	 *            the start index.
	 * @return four bytes from input as a float.
	 */
	public static final float readFloat(final int input[], final int startIdx) {
		int intBits = 0;
		for (int i = 0; i < 4; i++) {
			// Builds the IEEE 754 bit pattern most significant byte first. Example: {0x3F, 0x80,
			// 0, 0} gives 1.0f.
			intBits += input[startIdx + i] << (3 - i) * 8;
		}

		return Float.intBitsToFloat(intBits);
	}

	/**
	 * Converts a decimal value to a hex string.
	 * 
	 * @param c
	 *            the decimal value.
	 * @return a hex string.
	 */
	public static final String toHexString(int c) {
		// Gives uppercase digits without leading zeros: 0 gives "0", 255 gives "FF". Digits come
		// from DEC_TO_HEX, whose keys are 0 to 15.
		String result = "";
		int tmp = c;
		int remainder;
		while (true) {
			remainder = tmp % 16;
			result = DEC_TO_HEX.get(remainder) + result;
			// The digit is prepended before this check, so a value below 16 still yields one
			// character.
			if (tmp < 16) {
				break;
			}
			tmp = tmp / 16;
		}
		return result;
	}

	/**
	 * Decomposes a float value into four bytes. The result is a four element
	 * array of int. Each element is an unsigned byte (i.e. the value of each
	 * element is masked with the LSB_MASK = 0xFF value).
	 * 
	 * @param value
	 *            The float value.
	 * 
	 * @return four bytes.
	 */
	public static final int[] getFloatBytes(float value) {
		int valueBytes = Float.floatToIntBits(value);
		// The unsigned shift on the top byte avoids sign extension, so each element is 0-255.
		// Example: 1.0f gives {0x3F, 0x80, 0, 0}.
		return new int[] { (valueBytes & 0xFF000000) >>> 24,
				(valueBytes & 0x00FF0000) >> 16,
				(valueBytes & 0x0000FF00) >> 8, (valueBytes & 0x000000FF) };
	}

	/**
	 * Decomposes an int value into four bytes. The result is a four element
	 * array of int. Each element is an unsigned byte (i.e. the value of each
	 * element is masked with the LSB_MASK = 0xFF value).
	 * 
	 * @param value
	 *            The int value.
	 * 
	 * @return four bytes.
	 */
	public static final int[] getIntBytes(int value) {
		// Example: -1 gives {255, 255, 255, 255}.
		return new int[] { (value & 0xFF000000) >>> 24,
				(value & 0x00FF0000) >> 16, (value & 0x0000FF00) >> 8,
				(value & 0x000000FF) };
	}

	/**
	 * Decomposes a short value into two bytes. The result is a two element
	 * array of int. Each element is an unsigned byte (i.e. the value of each
	 * element is masked with the LSB_MASK = 0xFF value).
	 * 
	 * @param value
	 *            The short value.
	 * 
	 * @return two bytes.
	 */
	public static final int[] getShortBytes(short value) {
		// The short widens with its sign, but the masks keep two bytes. Example: -2 gives {0xFF,
		// 0xFE}.
		return new int[] { (value & 0xFF00) >> 8, (value & 0x00FF) };
	}

	/**
	 * Decomposes an unsigned int into four bytes. The result is a four element
	 * array of int. Each element is an unsigned byte (i.e. the value of each
	 * element is masked with the LSB_MASK = 0xFF value).
	 * 
	 * @param value
	 *            the unsigned int.
	 * 
	 * @return four bytes.
	 */
	public static final int[] getUnsignedIntBytes(long value) {
		// The cast binds before the shift, and >>> on the top byte keeps it 0-255. Only the low 32
		// bits are used: 4294967295L gives {255, 255, 255, 255}.
		return new int[] { (int) (value & 0xFF000000L) >>> 24,
				(int) (value & 0x00FF0000L) >> 16,
				(int) (value & 0x0000FF00L) >> 8,
				(int) (value & 0x000000FFL) };
	}

	/**
	 * Decomposes an unsigned short into two bytes. The result is a two element
	 * array of int. Each element is an unsigned byte (i.e. the value of each
	 * element is masked with the LSB_MASK = 0xFF value).
	 * 
	 * @param value
	 *            the unsigned short.
	 * 
	 * @return two bytes.
	 */
	public static final int[] getUnsignedShortBytes(int value) {
		// Only the low 16 bits are used. Example: 65535 gives {255, 255}.
		return new int[] { (value & 0xFF00) >> 8, (value & 0x00FF) };
	}

}
