/*
 * Holds one sample counter, read as an unsigned 16-bit value (0 to 65535) or copied from one slot
 * of a flat array.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class SampleCount extends DataElement {

    public double counter;

    public SampleCount() {
        // -1 marks a counter not yet filled, since a read value is never negative.
        counter = -1.0;
    }

    @Override
    public Type getType() {
        return Type.SAMPLE_COUNT;
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        counter = input.readUnsignedShort();
    }

    @Override
    public final int doubleValues() {
        return 1;
    }

    @Override
    public final double[] getValues() {
        // A fresh array on each call, so writing into it leaves counter unchanged.
        return new double[]{counter};
    }

    @Override
    public final String getValueDescription() {
        return "SAMPLE_COUNT_TIME";
    }

    @Override
    public final void initValues(double[] values, int startIndex) {
        counter = values[startIndex];
    }
}
