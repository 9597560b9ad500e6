package at.ixdavan.bauinf.utils;

import java.util.Random;

import org.apache.log4j.Logger;

public class IdUtil {
    
    private static final Logger log = Logger.getLogger(IdUtil.class);
    
    private static final long LOWER_INT_MASK = 0x00000000FFFFFFFFL;
    
    
    /**
     * id of the local device as stored in the prefs;
     * a random value if the prefs hold none
     */
    public static final int DEVICE_ID = Prefs.getInt("device_id", new Random().nextInt());
    
    /**
     * creates a unique id for the given timestamp
     * using the local deviceId
     * 
     * @param timestamp creation timestamp (in seconds)
     * @return unique id
     */
    public static final long createId(double timestamp) {
    	// DEVICE_ID is fixed once, when the class is initialised.
    	return createId(timestamp, DEVICE_ID);
    }

    /**
     * creates a unique id for the given timestamp and deviceID
     * 
     * @param timestamp creation timestamp (in seconds)
     * @param deviceId the id of the device that created this unique id
     * @return unique id
     */
    public static final long createId(double timestamp, int deviceId) {
	// convert the timestamp in seconds to the nearest millisecond
	long timeUsed = Math.round(1000.0 * timestamp);

	// Device id goes in the upper 32 bits and milliseconds modulo 2^32 in the lower 32. The mask
	// keeps the lower part non-negative and below 2^32, so the addition never carries into the
	// device bits, and even a negative device id is recovered. For example, device 1 at 2.5 s
	// gives 2^32 + 2500. The same device yields equal ids in the same millisecond or 2^32 ms
	// apart.
	long id = (((long)deviceId) << 32) + (LOWER_INT_MASK & timeUsed);
		
	log.trace("created id "+id+" (dev id: "+deviceId+")");
	
	assert(deviceId == extractDeviceId(id));
	
	return id;
    }
    
    /**
     * returns the deviceID part of the given id
     * 
     * @param id extract from that id
     * @return the id of the device that created the given id
     */
    public static final int extractDeviceId(long id) {
	// The arithmetic shift keeps the sign of the upper half.
	return (int)(id >> 32);
    }
    
    
    /**
     * checks whether the given id was created with this
     * application instance
     * 
     * @param id check this id
     * @return true if given id has been created by
     * this software-instance
     */
    public static final boolean containsLocalDeviceId(long id) {
	return (extractDeviceId(id) == DEVICE_ID);
    }

}
