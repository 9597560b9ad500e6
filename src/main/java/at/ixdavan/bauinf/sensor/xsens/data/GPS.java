/*
 * Decodes one GPS record from a run of integer fields into thirteen scaled doubles stored at the
 * index constants below. initDataFromBytes reads the fields in layout order and scales each one.
 * initValues restores already-scaled doubles from a flat array. getValues hands out the internal
 * array, and getCoordinate builds a Coordinate from the latitude, longitude and altitude slots.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class GPS extends DataElement {


    /**
     * Raw pressure is multiplied by this, so a raw 50000 becomes 100000.
     */
    private static final int PRESSURE_SCALE = 2;

    /**
     * Latitude and longitude arrive as signed integers scaled by 1e7, so a raw 482000000 becomes
     * 48.2.
     */
    private static final double LAT_LON_SCALE = 1e-7;

    private static final double MM_IN_M = 1000.0;

    private static final double CM_IN_M = 100.0;

    /**
     * The eleven fields from time of week to status plus the two pressure fields. This must equal
     * the number of index constants below.
     */
    private static final int DOUBLE_VALUES = 11 + 2;

    public final double[] data = new double[DOUBLE_VALUES];

    public static final int PRESSURE = 0;
    public static final int PRESSURE_STATUS = 1;
    public static final int TIME_OF_WEEK = 2;
    public static final int LATITUDE = 3;
    public static final int LONGITUDE = 4;
    public static final int ALTITUDE = 5;
    public static final int V_NORTH = 6;
    public static final int V_EAST = 7;
    public static final int V_DOWN = 8;
    public static final int HORIZONTAL_ACCURACY = 9;
    public static final int VERTICAL_ACCURACY = 10;
    public static final int SPEED_ACCURACY = 11;
    public static final int STATUS = 12;


    @Override
    public Type getType() {
        return Type.GPS;
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        // Reads must stay in exactly this order, because each read advances the input; swapping or
        // dropping one shifts every later field. Latitude through the velocities are read signed,
        // the accuracies unsigned.
        data[PRESSURE] = input.readUnsignedShort() * PRESSURE_SCALE;
        data[PRESSURE_STATUS] = input.readUnsignedByte();
        // Divided by 1000, so a raw 345600500 becomes 345600.5.
        data[TIME_OF_WEEK] = input.readUnsignedInt() / 1000.0;
        data[LATITUDE] = input.readInt() * LAT_LON_SCALE;
        data[LONGITUDE] = input.readInt() * LAT_LON_SCALE;
        // Altitude and both position accuracies are divided by 1000, while the velocities and
        // speed accuracy are divided by 100. For example, a raw velocity of -250 becomes -2.5.
        data[ALTITUDE] = input.readInt() / MM_IN_M;
        data[V_NORTH] = input.readInt() / CM_IN_M;
        data[V_EAST] = input.readInt() / CM_IN_M;
        data[V_DOWN] = input.readInt() / CM_IN_M;
        data[HORIZONTAL_ACCURACY] = input.readUnsignedInt() / MM_IN_M;
        data[VERTICAL_ACCURACY] = input.readUnsignedInt() / MM_IN_M;
        data[SPEED_ACCURACY] = input.readUnsignedInt() / CM_IN_M;
        data[STATUS] = input.readUnsignedByte();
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
        StringBuilder buf = new StringBuilder();

        buf.append("PRESSURE").append("\t");
        buf.append("PRESSURE_STATUS").append("\t");
        buf.append("TIME_OF_WEEK").append("\t");
        buf.append("LATITUDE").append("\t");
        buf.append("LONGITUDE").append("\t");
        buf.append("ALTITUDE").append("\t");
        buf.append("V_NORTH").append("\t");
        buf.append("V_EAST").append("\t");
        buf.append("V_DOWN").append("\t");
        buf.append("HORIZONTAL_ACCURACY").append("\t");
        buf.append("VERTICAL_ACCURACY").append("\t");
        buf.append("SPEED_ACCURACY").append("\t");
        buf.append("STATUS");

        return buf.toString();
    }

    /**
     * Copies thirteen already-scaled values starting at startIndex with no conversion. If fewer
     * than thirteen remain, arraycopy throws.
     */
    @Override
    public final void initValues(double[] values, int startIndex) {
        System.arraycopy(values, startIndex, data, 0, data.length);
    }

    @Override
    public final String toString() {
        double pressure = data[PRESSURE];
        double pressureStatus = data[PRESSURE_STATUS];
        double timeOfWeek = data[TIME_OF_WEEK];
        double latitude = data[LATITUDE];
        double longitude = data[LONGITUDE];
        double altitude = data[ALTITUDE];
        double vNorth = data[V_NORTH];
        double vEast = data[V_EAST];
        double vDown = data[V_DOWN];
        double horizontalAccuracy = data[HORIZONTAL_ACCURACY];
        double verticalAccuracy = data[VERTICAL_ACCURACY];
        double speedAccuracy = data[SPEED_ACCURACY];
        double status = data[STATUS];

        return "GPS: pressure: " + pressure + " pressureStatus: " + pressureStatus + " timeOfWeek: " + timeOfWeek +
                " latitude: " + latitude + " longitude: " + longitude + " altitude: " + altitude +
                " velocityNorth: " + vNorth + " velocityEast: " + vEast + " velocityDown: " + vDown +
                " horizontalAccuracy: " + horizontalAccuracy + " verticalAccuracy: " + verticalAccuracy +
                " speedAccuracy: " + speedAccuracy + " status: " + status;
    }

    /**
     * Altitude is passed as stored, already divided by 1000.
     */
    public final Coordinate getCoordinate() {
        return new Coordinate(data[LATITUDE], data[LONGITUDE], data[ALTITUDE]);
    }
}
