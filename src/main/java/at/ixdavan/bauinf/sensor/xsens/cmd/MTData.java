/*
 * Reads one measurement frame and turns its payload into a flat array of doubles, and can also
 * rebuild a command from such an array. execute reads the frame through XsensCommand and points
 * the ArrayDataInput at the payload. Each DataElement then parses its bytes in
 * DATA_PROTOCOL_ORDER, and the elements' values are joined in DATA_FILE_ORDER into data.
 * DataConfig index fields locate time, position, status and GPS, and a negative index means the
 * field is absent.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.utils.ArrayDataInput;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class MTData extends XsensCommand
{

    private static final int MESSAGE_ID = 0x32;
    
    /**
     * Null until execute reads a valid frame or fileToCommandFormat fills it; getTime and toString
     * index into it.
     */
    public double[] data;
    
    private final DataConfig dataConfig;
    
    private final ArrayDataInput inputReader;

    private MTData(DataConfig dataConfig, ArrayDataInput creader)
    {
        this.data = null;
        this.dataConfig = dataConfig;
        this.inputReader = creader;
    }
    
    public MTData(DataConfig dataConfig)
    {
        this(dataConfig, new ArrayDataInput(new int[] {}, 0));
    }

    @Override
    protected final int getMessageId()
    {
        return MESSAGE_ID;
    }

    @Override
    public final void execute(OutputStream os, InputStream is)
    {
        if(super.readMessage(is))
        {
            // Parsing starts after the header, whose length (4 or 6) readMessage has just set.
            inputReader.reset(super.message, super.headerLength);
            
            for(DataElement de : dataConfig.DATA_PROTOCOL_ORDER)
            {
                de.initDataFromBytes(inputReader);
            }
            
            data = MTData.elementsToDoubleArray(dataConfig.DATA_FILE_ORDER, dataConfig.NUM_OF_DOUBLE_VALUES);
        }
    }

    @Override
    public final Command getInstance()
    {
        // The new instance shares this one's DataConfig and ArrayDataInput and starts with data
        // null.
        return new MTData(dataConfig, inputReader);
    }

    @Override
    public final double getTime()
    {
        return data[dataConfig.TIME];
    }

    public final boolean hasPosition()
    {
        return dataConfig.POSITION >= 0;
    }

    public final boolean hasStatus()
    {
        return dataConfig.STATUS >= 0;
    }

    public final boolean hasGPS()
    {
        return dataConfig.GPS >= 0;
    }
    
    public final DataConfig getDataConfig()
    {
        return dataConfig;
    }
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        for(int i=0; i<data.length; i++)
        {
            buf.append(data[i]).append('\t');
        }
        // remove last TABULATOR
        buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }
    
    public static final double[] commandToFileFormat(MTData cmd)
    {
        // Returns the array itself, so changes to the result change the command.
        return cmd.data;
    }

    private static final double[] elementsToDoubleArray(List<? extends DataElement> elements, int numOfDoubles)
    {
        // Element values go back to back, and the array is trimmed if they total fewer than
        // numOfDoubles: 3 and 4 values with numOfDoubles 10 give a length-7 array. A larger total
        // makes arraycopy throw.
        double[] sample = new double[numOfDoubles];
        int offset = 0;
        int samplesCopied = 0;
        
        for(DataElement e : elements)
        {
            int length = e.doubleValues();
            System.arraycopy(e.getValues(), 0, sample, offset, length);
            offset += length;
            samplesCopied += length;
        }
        
        if(samplesCopied < sample.length)
        {
            sample = Arrays.copyOf(sample, samplesCopied);
        }
        
        return sample;
    }
    
    public static final MTData fileToCommandFormat(double[] sample)
    {
        DataConfig dataConfig = DataConfig.getDefaultInstance();
        MTData cmd = new MTData(dataConfig);
        
        // A length other than NUM_OF_DOUBLE_VALUES yields null; otherwise each element with values
        // takes its slice in file order, and data is rebuilt from the elements.
        if(dataConfig.NUM_OF_DOUBLE_VALUES == sample.length)
        {
            
            int offset = 0;
            
            for(DataElement e : dataConfig.DATA_FILE_ORDER)
            {
                int length = e.doubleValues();
                if(length > 0)
                {
                    e.initValues(sample, offset);
                    offset += length;
                }
            }
            
            cmd.data = MTData.elementsToDoubleArray(dataConfig.DATA_FILE_ORDER, dataConfig.NUM_OF_DOUBLE_VALUES);
        }
        else
        {
            cmd = null;
        }
        return cmd;
    }
    
}
