/*
 * Holds three velocity components, read in order as three floats or copied from a flat array at
 * startIndex. getValues returns the internal array, so callers share it.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Velocity extends DataElement {


    private static final int DOUBLE_VALUES = 3;

    public final double[] data = new double[DOUBLE_VALUES];

    @Override
    public Type getType() {
        return Type.VELOCITY;
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        for (int i = 0; i < data.length; i++) {
            data[i] = input.readFloat();
        }
    }

    @Override
    public final int doubleValues() {
        return DOUBLE_VALUES;
    }

    @Override
    public final double[] getValues() {
        return data;
    }

    @Override
    public final String getValueDescription() {
        // Header columns V_X, V_Y and V_Z match data indices 0, 1 and 2.
        return "V_X" + "\t" + "V_Y" + "\t" + "V_Z";
    }

    @Override
    public final void initValues(double[] values, int startIndex) {
        System.arraycopy(values, startIndex, data, 0, data.length);
    }

}
