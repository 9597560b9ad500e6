/*
 * Reads the reply frame that holds a 16-bit output mode and prints one line per flag to standard
 * output, telling whether that output is enabled; getTime returns NaN.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ReqOutputModeAck extends XsensCommand
{

    private static final int MESSAGE_ID = 0xd1;
    
    public ReqOutputModeAck()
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
        if(readMessage(is))
        {
            // The mode comes from the first two payload values after the header; each line tests
            // one bit, so a mode of 0x0006 prints true only for calibrated and orientation data.
            int mode = ConversionUtil.readUnsignedShort(message, headerLength);
            System.out.println("Temperature: " + ((mode & 0x0001) != 0));
            System.out.println("Calibrated data: " + ((mode & 0x0002) != 0));
            System.out.println("Orientation data: " + ((mode & 0x0004) != 0));
            System.out.println("Auxiliary data: " + ((mode & 0x0008) != 0));
            System.out.println("Position data: " + ((mode & 0x0010) != 0));
            System.out.println("Velocity data: " + ((mode & 0x0020) != 0));
            System.out.println("Status data: " + ((mode & 0x0800) != 0));
            System.out.println("GPS PVT data: " + ((mode & 0x1000) != 0));
            System.out.println("RAW intertial data: " + ((mode & 0x4000) != 0));
        }
    }

    @Override
    public Command getInstance()
    {
        return new ReqOutputModeAck();
    }

    @Override
    public double getTime()
    {
        return Double.NaN;
    }

}
