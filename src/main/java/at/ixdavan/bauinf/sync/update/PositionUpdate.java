/*
 * Serializes a timestamped 3D position with its id as a fixed-size DataUpdate of a long and four
 * doubles. Timestamps are scaled by a factor chosen once from the network_ms_timestamp preference
 * when sending and by its inverse when receiving; equality is by id alone.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Prefs;

import java.nio.ByteBuffer;
import java.util.Comparator;

public class PositionUpdate extends DataUpdate {
	
	//id + timestamp, x, y, z (8 bytes each)
	private static final int BUFFER_SIZE = ( ( 1 + 4 ) * Long.SIZE ) >>> 3;
	
	private static double TIMESTAMP_TO_NETWORK_FACTOR;
	private static double TIMESTAMP_FROM_NETWORK_FACTOR;
	
	private long id;
	
	private TimestampedPosition timedPos;
		
	static {		
		// With network_ms_timestamp set, a local timestamp of 2.5 goes out as 2500.0 and a
		// received 2500.0 becomes 2.5 again; otherwise both factors are 1.
		if ( Prefs.getBoolean( "network_ms_timestamp", false ) ) {
			TIMESTAMP_TO_NETWORK_FACTOR = 1000;
			TIMESTAMP_FROM_NETWORK_FACTOR = 1.0 / TIMESTAMP_TO_NETWORK_FACTOR;
		}
		else {
			TIMESTAMP_TO_NETWORK_FACTOR = 1;
			TIMESTAMP_FROM_NETWORK_FACTOR = 1;
		}
	}
	
	public PositionUpdate() {
		
	}
	
	public PositionUpdate( long id, TimestampedPosition p ) {
		this.id = id;
		this.timedPos = p;
	}

	public long getId() {		
		return id;
	}

	public double getTimestamp() {
		return timedPos.timestamp;		
	}

	public TimestampedPosition getTimedPosition() {
		return timedPos;
	}

	public double getX() {
		return timedPos.x;
	}

	public double getY() {
		return timedPos.y;
	}

	public double getZ() {
		return timedPos.z;
	}
	
	public String toString() {
		return id + ": " + timedPos.toString();
	}
	
	public boolean isLocalPosition() {
		return IdUtil.containsLocalDeviceId( id );
	}

	public int getNeededBufferCapacitiy() {		
		return BUFFER_SIZE;
	}

	/**
	 * Builds a new TimestampedPosition; only the timestamp is rescaled, while x, y and z are read
	 * exactly as written.
	 */
	public void initFromBuffer( ByteBuffer buf ) {
		id = buf.getLong();
		
		this.timedPos = new TimestampedPosition();		
		timedPos.timestamp = buf.getDouble() * TIMESTAMP_FROM_NETWORK_FACTOR;		
		timedPos.x = buf.getDouble();
		timedPos.y = buf.getDouble();
		timedPos.z = buf.getDouble();		
	}

	public ByteBuffer toBuffer( ByteBuffer buf ) {
		
		buf.putLong(id);
		buf.putDouble( timedPos.timestamp * TIMESTAMP_TO_NETWORK_FACTOR );
		buf.putDouble( timedPos.x );
		buf.putDouble( timedPos.y );
		buf.putDouble( timedPos.z );
		
		return buf;
	}
	
	public boolean equals( Object o ) {		
		return ( o instanceof PositionUpdate ) ? ((PositionUpdate)o).id == id : false;		
	}
	
	/**
	 * Orders by ascending timestamp; the sign of the difference gives -1, 0 or 1, so a large
	 * difference is not truncated by the int cast.
	 */
	public static Comparator<PositionUpdate> getByTimeComparator() {
		Comparator<PositionUpdate> comp = new Comparator<PositionUpdate>() {
			@Override
			public int compare(PositionUpdate o1, PositionUpdate o2) {
				double diff = o1.getTimestamp() - o2.getTimestamp();
				return (int)Math.signum( diff );
			}
		};
		
		return comp;
	}
}
