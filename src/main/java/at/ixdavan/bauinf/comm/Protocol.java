/*
 * Frames DataUpdate objects for a byte stream and rebuilds them from it. Each frame is a 4-byte
 * total length that counts both header ints, a 4-byte type id from a fixed class table, then the
 * update's payload. serialize is static and keeps no state. readDataFromBuffer appends incoming
 * bytes to pktBuffer and keeps a decoded length in nextPktSize across calls, so a frame split over
 * several reads is decoded once it is complete. Each byte stream therefore needs its own instance.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handle all operations needed to receive data via network, process it somehow
 */
public class Protocol {
	public static final int MAX_PACKET_SIZE = 272;

	public static final int BYTES_PER_DOUBLE = 8;
	public static final int BYTES_PER_INTEGER = 4;
	
	public static final int BYTES_PER_LONG = 8;
	
	private static final int HEADER_BYTES = BYTES_PER_INTEGER * 2;

	/**
	 * 136000 bytes, room for 500 frames of MAX_PACKET_SIZE.
	 */
	private static final int BUFFER_SIZE = MAX_PACKET_SIZE * 500;
	
	private static final Logger log = Logger.getLogger(Protocol.class);
	
	private static final Map<Class<? extends DataUpdate>, Integer> CLASS_TO_ID_MAP =  new HashMap<Class<? extends DataUpdate>, Integer>();
	/**
	 * Built in the static block as the reverse of CLASS_TO_ID_MAP, so ids and classes stay in
	 * step.
	 */
	private static final Map<Integer, Class<? extends DataUpdate>> ID_TO_CLASS_MAP =  new HashMap<Integer, Class<? extends DataUpdate>>();
	
	static {
		CLASS_TO_ID_MAP.put(PositionUpdate.class, 1);
		CLASS_TO_ID_MAP.put(MTDataUpdate.class, 2);

		for (Map.Entry<Class<? extends DataUpdate>, Integer> entry : CLASS_TO_ID_MAP
				.entrySet()) {
			ID_TO_CLASS_MAP.put(entry.getValue(), entry.getKey());
		}
	}
	
	/**
	 * Zero or -1 means no length has been read yet. A positive value is the size of a frame whose
	 * length int is consumed but whose body is still incomplete.
	 */
	private int nextPktSize = 0;
	
	/**
	 * Buffer for received network data that is not decoded yet
	 */
	private ByteBuffer pktBuffer;
	
	public Protocol(){
		pktBuffer  = ByteBuffer.allocate(BUFFER_SIZE);
		// Flipping leaves position and limit at 0, so pktBuffer starts empty and stays in read
		// mode between calls.
		pktBuffer.flip();
	}
	
	/**
	 * prepends the packet size and the integer type to the buffer content
	 */
	public static ByteBuffer serialize(DataUpdate du){
		// Capacity includes the header. Example: a 24-byte payload gives 32, which is also written
		// as the first int.
		int capacity = du.getNeededBufferCapacitiy() + HEADER_BYTES;
		ByteBuffer buf = ByteBuffer.allocate(capacity);
		buf.putInt(capacity);
		// A class missing from the table makes get return null, and unboxing it throws
		// NullPointerException.
		buf.putInt(CLASS_TO_ID_MAP.get(du.getClass()));
		du.toBuffer(buf);
		// Flip so the caller reads from the length int.
		buf.flip();
		
		return buf;
	}
	
	public List<DataUpdate> readDataFromBuffer(ByteBuffer inBuf){
		log.trace("data to process: " + inBuf.remaining());
		List<DataUpdate> readObjects = new ArrayList<DataUpdate>();

		/*
		 * copy given data to temporary buffer
		 */

		putToBuffer(inBuf);

		while (pktBuffer.remaining() > 0) {
			if (nextPktSize  <= 0) {
				if (pktBuffer.remaining() < BYTES_PER_INTEGER) {
					log.trace("not enough bytes for decoding a packet size");
					break;
				}
				nextPktSize = pktBuffer.getInt();
				// Framing cannot be recovered after a bad length, so all buffered bytes are
				// dropped.
				if (nextPktSize < HEADER_BYTES || nextPktSize > BUFFER_SIZE) {
					log.error("invalid packet size " + nextPktSize + ", discard received data");
					pktBuffer.position(pktBuffer.limit());
					nextPktSize = -1;
					break;
				}
			} 
			/*
			 * nextPktSize - 4       : bytes to decode
			 * pktBuffer.remaining() : available bytes in pktBuffer
			 */
			if (nextPktSize  - 4 > pktBuffer.remaining()) {
				// Stops until more data arrives; nextPktSize is kept so the length is not read
				// again.
				log.trace("not enough bytes for decoding a packet");
				break;
			}

			// The length int is already consumed, so the frame ends nextPktSize - 4 bytes from
			// here. Example: size 32 at position 4 ends at 32. The position is forced there
			// afterwards, so a decoder that reads too little or fails does not misalign the next
			// frame.
			int pktEnd = pktBuffer.position() + nextPktSize - BYTES_PER_INTEGER;
			DataUpdate du = decodePacket(pktBuffer);
			pktBuffer.position(pktEnd);
			nextPktSize  = -1;

			if (du != null) {
				readObjects.add(du);
			}
			
		}

		log.trace("decoded packets: " + readObjects.size());
		return readObjects;
	}
	
	private void putToBuffer(final ByteBuffer newData) {

		// When every byte has been consumed, the buffer resets to empty at index 0. Otherwise, if
		// less than 27200 bytes (100 frames) remain free after the limit, the unread bytes move to
		// the start of a fresh buffer.
		if (!pktBuffer.hasRemaining()) {
			// all data processed
			pktBuffer.clear().limit(0);
		} else if ((pktBuffer.capacity() - pktBuffer.limit()) < (100 * MAX_PACKET_SIZE)) {
			// not enough space for new data
			ByteBuffer tmpBuffer = ByteBuffer.allocate(BUFFER_SIZE);
			tmpBuffer.put(pktBuffer); // copy all remaining data to new buffer
			tmpBuffer.flip();
			pktBuffer = tmpBuffer;
		}

		// Switches to write mode to append after the unread data, then restores the read window.
		// newData must fit in capacity minus limit, or put throws BufferOverflowException.
		int savedPosition = pktBuffer.position();
		pktBuffer.position(pktBuffer.limit());
		pktBuffer.limit(pktBuffer.capacity());
		pktBuffer.put(newData);
		pktBuffer.limit(pktBuffer.position());
		pktBuffer.position(savedPosition);
	}
	
	/**
	 * Reads the type id and builds the class through its no-arg constructor and initFromBuffer. An
	 * unknown id or any failure gives null, which the caller skips.
	 */
	private DataUpdate decodePacket(ByteBuffer buf) {
		DataUpdate du = null;
		
		int type = buf.getInt();

		Class<? extends DataUpdate> updateClass = ID_TO_CLASS_MAP.get(type);
		if (updateClass == null) {
			log.error("unknown packet type " + type + " in network input");
			return null;
		}

		try {
			DataUpdate tmpData = updateClass.newInstance();
			tmpData.initFromBuffer(buf);
			du = tmpData;

		} catch (Exception e) {
			log.error("could not create class object for network input", e);
		}

		return du;
	}
	
}
