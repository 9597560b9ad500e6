/*
 * Fixed-length numeric reply: execute reads each 16-bit word after the first byte into data and
 * calls the subclass's convertInput to scale the raw values. Only then is the command marked
 * valid. addValues and multiplyValues change data in place.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class NumericalCommand extends MicroStrainCommand {

	public abstract int getTimerIndex();
	
	public double[] data;
	
	public static final double G_ACCEL = 9.81;
	public static final double ACCEL_GAIN_SCALE = 7000.0;
	public static final double GYRO_GAIN_SCALE = 10000.0;
	public static final double MAG_GAIN_SCALE = 2000.0;

	public NumericalCommand() {
		super();
		// getResultSize runs inside this constructor, before subclass fields are set, so it must
		// not depend on them.
		data = new double[getDataLength()];
	}

	@Override
	public double getTime() {
		return data[getTimerIndex()];
	}

	public NumericalCommand addValues(final Command cmd) {
		// A command of another class is ignored, and this is returned unchanged.
		if (getClass().isInstance(cmd)) {
			final NumericalCommand numCmd = (NumericalCommand) cmd;
			for (int i=0; i < data.length; i++) {
				data[i] += numCmd.data[i];
			}
		}
		return this;
	}

	public NumericalCommand multiplyValues(final double factor) {
		for (int i=0; i < data.length; i++) {
			data[i] *= factor;
		}
		return this;
	}

	@Override
	public void execute(final OutputStream outputStream, final InputStream inputStream) {
		// Marked invalid first, so a missing or checksum-failed reply leaves the command invalid.
		setValid(false);
		final int[] input = super.execute(outputStream, inputStream, new int[]{getCommandByte()}, getResultSize(), USE_POLLING);
		
		if (input != null) {
			int counter = 1;
			for (int i=0; i < data.length; i++) {
				data[i] = ConversionUtil.readUnsignedShort(input, counter);
				counter += 2;
			}
			convertInput();
			setValid(true);
		}
	}

	protected int getDataLength() {
		// The first byte and the two trailing checksum bytes carry no data; a 31-byte result gives
		// 14 values.
		return (getResultSize()-3)/2;
	}

	protected void convertMagField(final int index) {
		// The cast treats the word as signed 16-bit, so 65535 becomes -1 before scaling.
		final short tmp = (short) data[index];
		data[index] = tmp
				/ (32768000.0 / MAG_GAIN_SCALE);
	}

	protected void convertAccel(final int index) {
		final short tmp = (short) data[index];
		// A raw value of 4681 gives 4681 × 9.81 / (32768000 / 7000) ≈ 9.81.
		data[index] = tmp * G_ACCEL
				/ (32768000.0 / ACCEL_GAIN_SCALE);
	}

	protected void convertAngRate(final int index) {
		final short tmp = (short) data[index];
		data[index] = tmp / (32768000.0 / GYRO_GAIN_SCALE);
	}

	protected void convertQ(final int index) {
		final short tmp = (short) data[index];
		data[index] = tmp / 8192.0;
	}
	
	protected abstract void convertInput();

	public abstract int getCommandByte();

	protected abstract int getResultSize();	
}
