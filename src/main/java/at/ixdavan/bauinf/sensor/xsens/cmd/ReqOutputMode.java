/*
 * Command that only transmits a frame with its message id and an empty payload, reading nothing
 * back; getTime returns NaN since the command holds no measurement.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class ReqOutputMode extends XsensCommand
{

    private static final int MESSAGE_ID = 0xd0;
    
    public ReqOutputMode()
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
        return new ReqOutputMode();
    }

    @Override
    public double getTime()
    {
        return Double.NaN;
    }

}
