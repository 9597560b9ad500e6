/*
 * Carries one valid MTData sample over the network as a DataUpdate whose id is derived from the
 * sample's time value. The wire layout is id (long), configuration id (int), value count (int) and
 * then the doubles, written by toBuffer and read back in the same order by initFromBuffer.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.IdUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class MTDataUpdate extends DataUpdate {

	private static final Logger log = Logger.getLogger( MTDataUpdate.class );
	
	private int bufferSize = -1;
	private MTData cmd;
	private long id;
	
	public MTDataUpdate() {
		
	}
		
	public MTDataUpdate( MTData cmd ) {
		
		if ( !cmd.isValid() )
			throw new RuntimeException( "Cannot transmit invalid data over network!" );
		
		this.cmd = cmd;		
		
		DataConfig dataConfig = cmd.getDataConfig();
		
		this.id = IdUtil.createId(cmd.data[dataConfig.TIME]);
		
		this.bufferSize = computeNeededBufferCapacity( dataConfig.NUM_OF_DOUBLE_VALUES );
	}
	
	/**
	 * Byte size of that layout: 8 + 4 + 4 + 8 per value, so 10 values need 96 bytes.
	 */
	private int computeNeededBufferCapacity( int numOfDoubleValues ) {
		int tmpBufferSize = 0;
		
		//id
		tmpBufferSize += Long.SIZE >>> 3;		//one long element (SIZE is in bits, >>> 3 for bytes)		
		
		//config id + array length
		tmpBufferSize += ( Integer.SIZE >>> 3 ) + ( Integer.SIZE >>> 3 );
		
		//the actual data
		tmpBufferSize += numOfDoubleValues * ( Double.SIZE >>> 3 );		
		
		return tmpBufferSize;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getNeededBufferCapacitiy() {
		//not initialized yet: fall back to the maximum size
		if ( bufferSize <= 0 ) {
			log.warn( "buffer size not initialized when asked" );			
			return DataConfig.MAX_NUM_OF_DOUBLE_VALUES;
		} else
			return bufferSize;
	}

	@Override
	public void initFromBuffer( ByteBuffer buf ) {
		
		id = buf.getLong();
		int configId = buf.getInt();
		
		int length = buf.getInt();
		// Rejects a negative count or one larger than the doubles left in the buffer; with 40
		// bytes remaining at most 5 values are accepted.
		if ( length < 0 || length > buf.remaining() / ( Double.SIZE >>> 3 ) )
			throw new BufferUnderflowException();
		
		double[] tmpData = new double[ length ];
		
		for ( int i = 0; i < tmpData.length; ++i )
			tmpData[i] = buf.getDouble();		
				
		DataConfig dataConfig = new DataConfig( configId );
		cmd = new MTData( dataConfig );
	
		// The size follows the local configuration's value count, not the received length.
		bufferSize = computeNeededBufferCapacity( dataConfig.NUM_OF_DOUBLE_VALUES );
		
		// Values are read before this check so the buffer is consumed either way; on a
		// configuration mismatch the command is kept but marked invalid and its data is not
		// replaced.
		if ( configId == dataConfig.CONFIGURATION_ID ) {
			cmd.data = tmpData;
			cmd.setValid( true );
		}
		else {
			String msg = "Data from network (" + configId;
			msg += ") does not match local sensor configuration (";
			msg += dataConfig.CONFIGURATION_ID + ").";
			log.error( msg );
			cmd.setValid( false );
		}
	}

	@Override
	public ByteBuffer toBuffer( ByteBuffer buf ) {
		
		buf.putLong(id);
		buf.putInt( cmd.getDataConfig().CONFIGURATION_ID );
		
		buf.putInt( cmd.data.length );
		for( int i = 0; i < cmd.data.length; ++i ) {
			buf.putDouble( cmd.data[i] );
		}				
		
		return buf;
	}
	
	public MTData getCommand() {
		return cmd;
	}
}
