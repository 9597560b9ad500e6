/*
 * Unpacks a status byte into three flags and packs them back into one double, so the status
 * travels through the flat array as a small integer.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Status extends DataElement {

    public boolean selfTestOk;
    public boolean XKFValid;
    public boolean GPSFix;

    public Status() {
        selfTestOk = XKFValid = GPSFix = false;
    }


    @Override
    public Type getType() {
        return Type.STATUS;
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        initFromByte(input.readUnsignedByte() & 0xff);
    }

    @Override
    public final int doubleValues() {
        return 1;
    }

    @Override
    public final double[] getValues() {
        // Rebuilds the bit value; for example, selfTestOk and GPSFix set give 1 + 4 = 5. Bits
        // above bit 2 that were read earlier are lost.
        int value = 0;
        value += selfTestOk    ? 1 : 0;
        value += XKFValid ? 2 : 0;
        value += GPSFix ? 4 : 0;
        return new double[] { value };
    }

    @Override
    public final String getValueDescription() {
        return "STATUS";
    }

    @Override
    public final void initValues(double[] values, int startIndex) {
        // Rounds before decoding, so a stored 4.9999 still yields GPSFix.
        initFromByte((int) Math.round(values[startIndex]));
    }

    private final void initFromByte(int status) {
        selfTestOk = (status & 1) == 1;
        XKFValid = (status & 2) == 2;
        GPSFix = (status & 4) == 4;
    }

    /**
     * Reads the status slot of an MTData's flat array and tests bit 2, the same bit initFromByte
     * maps to GPSFix.
     */
    public static final boolean hasGPSFix(MTData cmd) {
        int status = (int) Math.round(cmd.data[cmd.getDataConfig().STATUS]);
        return (status & 4) == 4;
    }

}
