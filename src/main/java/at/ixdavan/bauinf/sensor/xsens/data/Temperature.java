/*
 * Holds one temperature reading, taken as a single float from the input or from one slot of a flat
 * array. getValues builds a fresh one-element array on each call.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Temperature extends DataElement {

    public double temp;


    @Override
    public Type getType() {
        return Type.TEMPERATURE;
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        temp = input.readFloat();
    }

    @Override
    public final int doubleValues() {
        return 1;
    }

    @Override
    public final double[] getValues() {
        return new double[] { temp };
    }

    @Override
    public final String getValueDescription() {
        return "TEMPERATURE";
    }

    @Override
    public final void initValues(double[] values, int startIndex) {
        temp = values[startIndex];
    }
}
