/*
 * Command that writes a single frame with this class's message id and no payload, ignoring the
 * input stream; getTime is NaN since no measurement time belongs to it.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class GoToMeasurement extends XsensCommand
{

    private static final int MESSAGE_ID = 0x10;
    
    public GoToMeasurement()
    {
    }

    @Override
    protected int getMessageId()
    {
        return MESSAGE_ID;
    }

    @Override
    public void execute(OutputStream os, InputStream is)
    {
        super.send(os, new int[] {});
    }

    @Override
    public Command getInstance()
    {
        return new GoToMeasurement();
    }

    @Override
    public double getTime()
    {
        return Double.NaN;
    }

}
