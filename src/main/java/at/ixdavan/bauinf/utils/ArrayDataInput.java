/*
 * Reads typed values in sequence from an int array in which each element holds one byte, passing
 * decoding to ConversionUtil at a moving cursor. reset points the same instance at a new array and
 * start, and consumed reports how far the reads have advanced.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.sensor.ConversionUtil;

public class ArrayDataInput {
	private int[] data;
	private int index;
	private int startIndex;

	public ArrayDataInput(int[] data, int startIndex) {
		super();
		reset(data, startIndex);
	}

	public void reset(final int[] data, final int startIndex) {
		this.data = data;
		this.startIndex = startIndex;
		this.index = startIndex;
	}

	/**
	 * Example: after reset(data, 10), readFloat then readShort leave index at 16, so this returns
	 * 6.
	 */
	public int consumed() {
		return index - startIndex;
	}

	public float readFloat() {
		final float value = ConversionUtil.readFloat(data, index);
		index += 4;
		return value;
	}

	public int readInt() {
		final int value = ConversionUtil.readInt(data, index);
		index += 4;
		return value;
	}

	public long readUnsignedInt() {
		final long value = ConversionUtil.readUnsignedInt(data, index);
		index += 4;
		return value;
	}

	public short readShort() {
		final short value = ConversionUtil.readShort(data, index);
		index += 2;
		return value;
	}

	public int readUnsignedShort() {
		final int value = ConversionUtil.readUnsignedShort(data, index);
		index += 2;
		return value;
	}

	public int readUnsignedByte() {
		final int value = data[index++];
		return value;
	}

}
