package at.ixdavan.bauinf.sync.update;

import java.nio.ByteBuffer;

/**
 * A DataUpdate is a small piece of data that is generated on any instance.<br>
 * Every subclass of DataUpdate needs three things:<br>
 * <ul>
 * 	<li> An ID that uniquely identifies the update </li>
 * 	<li> The initFromBuffer method to initialize the object from the byte array </li>
 * 	<li> The toBuffer method to write the object to a byte array </li>
 * </ul>
 */
public abstract class DataUpdate {

	public static final int DEFAULT_PRIORITY = 0;
	
	/**
	 * @return the ID that is used to uniquely identify this update
	 */
	public abstract long getId();
	
	/**
	 * @return the number of bytes needed to serialize this object into a ByteBuffer.
	 */
	public abstract int getNeededBufferCapacitiy();
	
	public abstract void initFromBuffer( ByteBuffer buf );	
	public abstract ByteBuffer toBuffer( ByteBuffer buf );

	/**
	 * @return the priority of this update
	 */
	public int getPriority() {
		return DEFAULT_PRIORITY;
	}
	
	/**
	 * Equality is by id alone, so updates of different subclasses that share an id are equal.
	 */
	public boolean equals( Object o ) {		
		return ( o instanceof DataUpdate ) ? getId() == ((DataUpdate)o).getId() : false;		
	}
	
	public int hashCode() {
		long id = getId();
		// Folds the high and low 32 bits together. For example, id 0x1_00000002 hashes to 3. Equal
		// ids therefore give equal hashes, as equals requires.
		return (int)( (id >>> 32) ^ id );
	}
}
