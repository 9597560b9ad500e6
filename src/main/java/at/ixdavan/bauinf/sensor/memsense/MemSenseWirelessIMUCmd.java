/*
 * Reads one binary IMU packet from a stream and decodes it into eleven physical values.
 * readMessage asks executeContinous for a 5-int header that begins with four 255 values, takes the
 * total packet length from header index 4, reads the remaining bytes and checks a one-byte
 * additive checksum. Only a valid packet reaches execute's loop, where each MEMSENSE_DATA constant
 * reads a 16-bit field at its packet offset and converts it into its own slot of data. The static
 * helpers move data to and from a plain double array for file storage.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImu0600F050GyroDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuBT05AccDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuMagnetometerDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuTemperatureDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.IdentityDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;
import at.ixdavan.bauinf.utils.ArrayDataInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class MemSenseWirelessIMUCmd extends Command {
    public static final int CHECKSUM_LENGTH = 1;

    public static final double CYCLE_TIME = 2.0000276480;
    public static final int MAX_TIMER_TICKS = 65536;
    public static final int PACKET_LENGTH_INDEX = 4;
    public static final int PREAMBLE_BYTE = 0x00FF;
    
    private static final int RAW_ACCX_MSB_PACKET_IDX = 19;
    private static final int RAW_ACCY_MSB_PACKET_IDX = 21;
    private static final int RAW_ACCZ_MSB_PACKET_IDX = 23;
    private static final int RAW_GYROX_MSB_PACKET_IDX = 13;
    private static final int RAW_GYROY_MSB_PACKET_IDX = 15;
    private static final int RAW_GYROZ_MSB_PACKET_IDX = 17;
    private static final int RAW_MAGNX_MSB_PACKET_IDX = 25;
    private static final int RAW_MAGNY_MSB_PACKET_IDX = 27;
    private static final int RAW_MAGNZ_MSB_PACKET_IDX = 29;
    private static final int RAW_TEMPERATURE_MSB_PACKET_IDX = 31;
    private static final int RAW_TIME_MSB_PACKET_IDX = 7;
    
    public static final double SAMPLE_COUNT_SCALE = 3.0518e-05;
    
    private final static Logger log = Logger.getLogger(MemSenseWirelessIMUCmd.class);
    
    private static final ArrayDataInput INPUT_READER = new ArrayDataInput(new int[0], 0);
    
    /**
     * One slot per MEMSENSE_DATA constant, indexed by the constant's ordinal.
     */
    public double[] data = new double[MEMSENSE_DATA.getLength()];
    
    /**
     * Taken from header index 4 and counts the whole packet, header and checksum included; -1
     * until a header has been read.
     */
    private int completePacketLength = -1;
    private int headerLength = -1;
    private int[] message = null;
    private int rawPacketPayload = 0;
    
    private double physicalData = 0;
	
    @Override
    public void execute(OutputStream os, InputStream is) {
    	// On a failed read, data keeps the values of the previous packet.
    	if (readMessage(is)) {
            // A new array on each valid packet, so arrays already handed out are not overwritten;
            // MemSenseWirelessIMUDataTransform keeps cmd.data references in its sample list.
            this.data = new double[MEMSENSE_DATA.getLength()];
    		
            for (MEMSENSE_DATA currData : MEMSENSE_DATA.values()) {
                // The field is read from its offset in the full packet, e.g. TEMP from 31, which
                // is why readMessage requires a length of at least 33.
                rawPacketPayload = ConversionUtil.readShort(message, currData.getRawPacketIdx());
                physicalData = currData.converter().convertToPhysicalValue(rawPacketPayload);
                this.data[currData.getDataArrIdx()] = physicalData;
            }
    	}
    }

    /**
     * @see at.ixdavan.bauinf.sensor.Command
     * @return an instance of this command
     */
    @Override
    public Command getInstance() {
        return new MemSenseWirelessIMUCmd();
    }
    
    @Override
    public double getTime() {
    	// Holds the raw sample counter until MemSenseWirelessIMUStrategy.firstProcessing replaces
    	// it with seconds.
    	return data[MEMSENSE_DATA.TIME.getDataArrIdx()];
    }

    private boolean readMessage(InputStream is) {
        setValid(false);
        
        this.message = readHeader(is);
        // Rejects packets too short to hold the last field: TEMP starts at 31 and needs two bytes,
        // so the length must be at least 33.
        if (this.message != null && this.completePacketLength < RAW_TEMPERATURE_MSB_PACKET_IDX + 2) {
            this.message = null;
        }
        if (this.message != null) {
            // Reads the bytes after the header, e.g. a length of 34 with the 5-int header means 29
            // more reads and a 34-entry message.
            this.message = completeMessage(is, this.message, this.completePacketLength - this.headerLength);
        }
        
        // The checksum covers the whole assembled packet, including the four 255 start values.
        if ( this.message != null && isCheckSumOk(this.message) ) {
            setValid(true);
        } else {
            this.message = null;
        }
        
        return isValid();
    }
    
    /**
     * Copies the header into a larger array and fills the rest from the stream; returns null on a
     * short read or an IOException.
     */
    private static final int[] completeMessage(InputStream is, int[] readMessageBytes, int bytesToRead) {
        int[] tmpMessage = new int[readMessageBytes.length + bytesToRead];
        System.arraycopy(readMessageBytes, 0, tmpMessage, 0, readMessageBytes.length);
        try {
            int counter = Command.readData(is, tmpMessage, readMessageBytes.length, bytesToRead);
            
            if(counter != bytesToRead) {
                tmpMessage = null;
            }
        } catch (IOException e) {
            log.error("could not execute commmand", e);
            tmpMessage = null;
        }
        
        return tmpMessage;
    }
    /**
     * Calculates the checksum and compares it with the value embedded into the packet
     * @param input The packet to check
     * @return Whether the checksum embedded into the packet is valid
     */
    private static final boolean isCheckSumOk(int[] input) {
        int sum = 0;
    
        for(int i = 0; i < input.length - 1; i++) {
            sum += input[i];
        }
        
        // Compares the low 8 bits of the sum of every value except the last with the last value,
        // e.g. values summing to 0x1234 need a final value of 0x34.
        return (sum & 0xFF) == input[input.length - 1];
    }
    
    private final int[] readHeader(InputStream is) {
        int[] startBytes = new int[] {255, 255, 255, 255};
        // Four start values plus the length value at index 4.
        this.headerLength = 5;
        
        int[] header = super.executeContinous(is, startBytes, this.headerLength);
        if(header == null) {
            header = null;
        } else {
            this.completePacketLength = header[PACKET_LENGTH_INDEX];
        }
        return header;
    }
    
    public static double[] commandToFileFormat(MemSenseWirelessIMUCmd cmd) {
    	return cmd.data;
    }
    
    /**
     * Copies the sample into a new command's data, so the caller's array is not shared; returns
     * null when the length differs from the enum size.
     */
    public static final MemSenseWirelessIMUCmd fileToCommandFormat(double[] sample) {
    	MemSenseWirelessIMUCmd cmd = new MemSenseWirelessIMUCmd();
    	
    	if (MEMSENSE_DATA.getLength() == sample.length) {
            System.arraycopy(sample, 0, cmd.data, 0, MEMSENSE_DATA.getLength());
    	} else {
    		cmd = null;
    	}
    	
    	return cmd;
    }
    
    /**
     * Declaration order fixes the layout of data and of the file format: TIME is 0, ACCX to ACCZ 1
     * to 3, GYROX to GYROZ 4 to 6, MAGNX to MAGNZ 7 to 9, TEMP 10. Reordering the constants
     * changes both.
     */
    public enum MEMSENSE_DATA {
    	TIME(RAW_TIME_MSB_PACKET_IDX, IdentityDataConverter.getInstance()), 
    	ACCX(RAW_ACCX_MSB_PACKET_IDX, BTImuBT05AccDataConverter.getInstance()), ACCY(RAW_ACCY_MSB_PACKET_IDX, BTImuBT05AccDataConverter.getInstance()), ACCZ(RAW_ACCZ_MSB_PACKET_IDX, BTImuBT05AccDataConverter.getInstance()),
    	GYROX(RAW_GYROX_MSB_PACKET_IDX, BTImu0600F050GyroDataConverter.getInstance()), GYROY(RAW_GYROY_MSB_PACKET_IDX, BTImu0600F050GyroDataConverter.getInstance()), GYROZ(RAW_GYROZ_MSB_PACKET_IDX, BTImu0600F050GyroDataConverter.getInstance()),
        MAGNX(RAW_MAGNX_MSB_PACKET_IDX, BTImuMagnetometerDataConverter.getInstance()), MAGNY(RAW_MAGNY_MSB_PACKET_IDX, BTImuMagnetometerDataConverter.getInstance()), MAGNZ(RAW_MAGNZ_MSB_PACKET_IDX, BTImuMagnetometerDataConverter.getInstance()),
        TEMP(RAW_TEMPERATURE_MSB_PACKET_IDX, BTImuTemperatureDataConverter.getInstance());
    	
    	private int dataArrIdx = ordinal();
    	private int rawPacketIdx = -1;
    	private MemSenseDataConverterStrategy rawToDataConverter = null;
    	
    	private MEMSENSE_DATA(int rawPacketIdx, MemSenseDataConverterStrategy converter) {
    		this.rawPacketIdx = rawPacketIdx;
    		this.rawToDataConverter = converter;
    	}
    	
    	public int getDataArrIdx() {
    		return this.dataArrIdx;
    	}
    	
    	public int getRawPacketIdx() {
    		return this.rawPacketIdx;
    	}
    	
    	public MemSenseDataConverterStrategy converter() {
    		return this.rawToDataConverter;
    	}
    	
    	public static int getLength() {
    		return MemSenseWirelessIMUCmd.MEMSENSE_DATA.values().length;
    	}
    }
}
