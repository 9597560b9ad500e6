/*
 * Holds one sample of nine readings (three accelerometer, three gyroscope and three magnetometer
 * axes) as doubles in one array. The array is filled either from nine floats read in sequence from
 * an input or from a slice of a flat double array, and getValues hands back that same array.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class AccGyroMag extends DataElement {

    /**
     * Three sensors times three axes. This count drives the read loop and is the value
     * doubleValues reports.
     */
    private static final int FLOAT_VALUES = 3 * 3;

    public double[] data = new double[FLOAT_VALUES];


    /**
     * Indices into data in read order: accelerometer 0-2, gyroscope 3-5, magnetometer 6-8. They
     * match the column order of getValueDescription.
     */
    public static final int ACC_X = 0;
    public static final int ACC_Y = 1;
    public static final int ACC_Z = 2;
    public static final int GYRO_X = 3;
    public static final int GYRO_Y = 4;
    public static final int GYRO_Z = 5;
    public static final int MAGNET_X = 6;
    public static final int MAGNET_Y = 7;
    public static final int MAGNET_Z = 8;

    @Override
    public Type getType() {
        return Type.ACC_GYRO_MAG;
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        for (int i = 0; i < FLOAT_VALUES; i++) {
            data[i] = input.readFloat();
        }
    }

    @Override
    public final int doubleValues() {
        return FLOAT_VALUES;
    }

    @Override
    public final double[] getValues() {
        return data;
    }

    @Override
    public final String getValueDescription() {
        StringBuilder buf = new StringBuilder();

        buf.append("ACC_X").append("\t");
        buf.append("ACC_Y").append("\t");
        buf.append("ACC_Z").append("\t");

        buf.append("GYRO_X").append("\t");
        buf.append("GYRO_Y").append("\t");
        buf.append("GYRO_Z").append("\t");

        buf.append("MAGNET_X").append("\t");
        buf.append("MAGNET_Y").append("\t");
        buf.append("MAGNET_Z");

        return buf.toString();
    }

    @Override
    public final void initValues(double[] values, int startIndex) {
        // Copies exactly nine values from startIndex on, so arraycopy throws if fewer remain.
        System.arraycopy(values, startIndex, data, 0, data.length);
    }
}
