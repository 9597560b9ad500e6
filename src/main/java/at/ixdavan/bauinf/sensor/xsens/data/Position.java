/*
 * Holds a three-value position, read as three floats or copied from a flat double array, and turns
 * it into a Coordinate. The static getCoordinate builds no element: it reads the three values
 * straight from an MTData's flat data array, at the position offset given by its data
 * configuration.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class Position extends DataElement {

    private static final int DOUBLE_VALUES = 3;

    public final double[] data = new double[DOUBLE_VALUES];


    @Override
    public Type getType() {
        return Type.POSITION;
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
        return "LATITUDE" + "\t" + "LONGITUDE" + "\t" + "ALTITUDE";
    }

    @Override
    public final void initValues(double[] values, int startIndex) {
        System.arraycopy(values, startIndex, data, 0, data.length);
    }

    public final Coordinate getCoordinate() {
        return new Coordinate(data[0], data[1], data[2]);
    }

    public static final Coordinate getCoordinate(MTData c) {
        // Relies on latitude, longitude and altitude sitting next to each other from this offset,
        // in the same order initValues copies them.
        int startIndex = c.getDataConfig().POSITION;
        return new Coordinate(
                c.data[startIndex], c.data[startIndex + 1], c.data[startIndex + 2]);
    }
}
