package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * A 3D position with a timestamp and a room id; the room id is -1 until it is set.
 */
public class TimestampedPosition extends Vector3D {
	public double timestamp;
	private int roomID = -1;

	public TimestampedPosition() {}
	
	public TimestampedPosition(double timestamp, double x, double y, double z) {
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public TimestampedPosition(TimestampedPosition p) {
		// The copy gets the timestamp and coordinates, but its room id stays at -1; setTo copies
		// the room id as well.
		this(p.timestamp, p.x, p.y, p.z);
	}
	
	public void setTo(TimestampedPosition p) {
		super.setTo(p);
		this.timestamp = p.timestamp;
		this.roomID = p.roomID;
	}

	@Override
	public String toString() {
		return Prefs.getDoubleFormat().format(timestamp) + ": " +
		super.toString();
	}
	
	public String getPosAsString() {
		return super.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof TimestampedPosition) {
			TimestampedPosition tPos = (TimestampedPosition) o;
			// Equality needs the same timestamp and equal coordinates; the room id is ignored.
			equals = timestamp == tPos.timestamp && super.equals(tPos); 
		}
		
		return equals;
	}
	
	@Override
	public int hashCode() {
		// Adds the timestamp to the base hash and truncates. For example, timestamp 12.7 and base
		// hash 5 give 17.
		return (int) (timestamp + super.hashCode());
	}

	public void setRoomID(int room) {
		this.roomID = room;
	}
	
	public int getRoomID() {
		return roomID;
	}
	
}
