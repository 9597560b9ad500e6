/*
 * Base for commands exchanged with the sensor as framed byte messages: preamble, bus id, message
 * id, length field, payload and a one-byte checksum. send builds such a frame from a payload with
 * initMessage and writes it. readMessage reads a header starting with the subclass's message id,
 * then the payload and checksum. It keeps the frame in message, with headerLength marking where
 * the payload starts. Both methods report success through the inherited valid flag.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class XsensCommand extends Command
{
    private static final Logger log = Logger.getLogger(XsensCommand.class);
    
    /**
     * [s]
     */
    public static final double TIMER_TICK_DURATION = 0.01;
    /**
     * [s]
     */
    public static final double CYCLE_TIME = 655.36;
    /**
     * MAX_TIMER_TICKS times TIMER_TICK_DURATION gives CYCLE_TIME: 65536 × 0.01 s = 655.36 s.
     */
    public static final int MAX_TIMER_TICKS = 65536;
    public static final int PREAMBLE = 0xfa;
    public static final int BUS_ID = 0xff;
    public static final int HEADER_LENGTH_NORMAL = 4;
    public static final int HEADER_LENGTH_EXTENDED = 6;
    public static final int CHECKSUM_LENGTH = 1;
    public static final int MAX_DATA_LENGTH = 2048;
    public static final int DATA_LENGTH_INDEX = 3;

    /**
     * Payload and header length of the last frame read; readHeader sets both, and subclasses use
     * headerLength to find the payload.
     */
    protected int dataLength = -1;
    protected int headerLength = -1;
    
    /**
     * Whole frame last built or read, one byte value per int; null after a failed read or an
     * oversized payload.
     */
    protected int[] message = null;
    
    public XsensCommand()
    {
    }

    protected abstract int getMessageId();

    protected final boolean send(OutputStream os, int[] data)
    {
        setValid(false);
        
        if(initMessage(data))
        {
            try
            {
                for(int i=0; i<message.length; i++)
                {
                    os.write(message[i]);
                }
                os.flush();
                setValid(true);
            }
            catch(IOException e)
            {
                log.error("could not send command", e);
            }
        }
        
        return isValid();
    }
    
    private final boolean initMessage(int[] data)
    {
        message = null;
        // A length byte of 255 announces the extended header, so payloads over 254 bytes put 0xff
        // there and the real length in the next two bytes, high byte first: 300 gives 0x01, 0x2c.
        if(data.length > 254)
        {
            if(data.length > MAX_DATA_LENGTH)
            {
                log.error("Data must at most contain " + MAX_DATA_LENGTH + "bytes, contained " + data.length);
                return false;
            }
            else
            {
                message = new int[HEADER_LENGTH_EXTENDED + CHECKSUM_LENGTH + data.length];
                message[DATA_LENGTH_INDEX] = BUS_ID;
                message[4] = (data.length & 0xff00) >> 8;
                message[5] = (data.length & 0xff);
            }
        }
        else
        {
            message = new int[HEADER_LENGTH_NORMAL + CHECKSUM_LENGTH + data.length];            
            message[DATA_LENGTH_INDEX] = data.length;
        }
        
        message[0] = PREAMBLE;
        message[1] = BUS_ID;
        message[2] = getMessageId();
        if(data.length > 0)
        {
            // The payload sits just before the checksum, which places it correctly for both header
            // sizes.
            System.arraycopy(data, 0, message, message.length - CHECKSUM_LENGTH - data.length, data.length);
        }
        message[message.length - 1] = computeCheckSum(message);
        return true;
    }
    
    protected final boolean readMessage(InputStream is)
    {
        setValid(false);
        
        message = readHeader(is);
        if(message != null)
        {
            /* +1 due to checksum */
            message = completeMessage(is, message, dataLength + 1);
        }
        
        if(message != null && isCheckSumOk(message))
        {
            setValid(true);
        }
        else
        {
            message = null;
        }
        
        return isValid();
    }

    private final int[] readHeader(InputStream is)
    {
        int[] startBytes = new int[]{PREAMBLE, BUS_ID, getMessageId()};
        headerLength = HEADER_LENGTH_NORMAL;
        int[] header = super.executeContinous(is, startBytes, headerLength);
        if(header == null)
        {
            header = null;
        }
        else
        {
            dataLength = header[DATA_LENGTH_INDEX];
            // A length byte equal to 0xff means an extended header: two more bytes are read and
            // decoded as the length, and headerLength becomes 6.
            if(dataLength == XsensCommand.BUS_ID)
            {
                headerLength += HEADER_LENGTH_EXTENDED - HEADER_LENGTH_NORMAL;
                header = completeMessage(is, header, HEADER_LENGTH_EXTENDED - HEADER_LENGTH_NORMAL);
                if(header != null)
                {
                    dataLength = ConversionUtil.readUnsignedShort(header, HEADER_LENGTH_NORMAL);
                }
            }
        }
        return header;
    }
    
    private static final int[] completeMessage(InputStream is, int[] readMessageBytes, int bytesToRead)
    {
        int[] tmpMessage = new int[readMessageBytes.length + bytesToRead];
        System.arraycopy(readMessageBytes, 0, tmpMessage, 0, readMessageBytes.length);
        try
        {
            int counter = readData(is, tmpMessage, readMessageBytes.length, bytesToRead);
            // A short read or an IOException yields null, which readMessage treats as failure.
            if(counter != bytesToRead)
            {
                tmpMessage = null;
            }
        }
        catch(IOException e)
        {
            log.error("could not execute commmand", e);
            tmpMessage = null;
        }
        
        return tmpMessage;
    }

    /**
     * The preamble at index 0 is excluded and the checksum byte is included, so a correct frame
     * sums to 0 modulo 256.
     */
    protected static final boolean isCheckSumOk(int[] input)
    {
        int sum = 0;
        
        for(int i=1; i<input.length; i++)
        {
            sum += input[i];
        }
        
        return ((sum & 0x000000ff) == 0);
    }
    
    /**
     * For the bytes FF 30 00, the sum is 0x12F, so the checksum is 256 - 0x2F = 0xD1, and 0x12F +
     * 0xD1 = 0x200 passes isCheckSumOk.
     */
    protected static final int computeCheckSum(int[] message)
    {
        int sum = 0;
        
        for(int i=1; i<message.length-1; i++)
        {
            sum += message[i];
        }
        
        return (((256 - (sum & 0xff)) & 0xff));
    }
    
}
