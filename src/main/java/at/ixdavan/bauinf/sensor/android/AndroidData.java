/*
 * Holds one sample from the internal Android sensor as 14 doubles, with the timestamp in field 0
 * as read by getTime. It cannot be run against a stream.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class AndroidData extends Command {
    private static final int FLOAT_VALUES = 13;

    public double[] data = new double[FLOAT_VALUES+1];

    @Override
    public void execute(OutputStream os, InputStream is) {
        throw new UnsupportedOperationException( );
    }

    @Override
    public Command getInstance() {
        return new AndroidData();
    }

    @Override
    public double getTime() {
        return data[0];
    }

    public void setData(double[] data) {
        // The array is stored as given, and passing null marks the command invalid.
        this.data = data;
        setValid(this.data != null);
    }

}
