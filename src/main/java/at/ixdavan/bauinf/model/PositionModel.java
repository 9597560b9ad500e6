package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Observer;
import at.ixdavan.bauinf.utils.ObserverManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Model storing past and current positions.
 */
public class PositionModel {

	private static final Logger log = Logger.getLogger(PositionModel.class);

	// device ID to the positions of that device, sorted by time
	private TreeMap<Integer, ArrayList<PositionUpdate>> posPerDevice = new TreeMap<Integer, ArrayList<PositionUpdate>>();

	private ObserverManager<Observer<PositionUpdate>, PositionUpdate> listeners = 
			new ObserverManager<Observer<PositionUpdate>, PositionUpdate>();

	/** IDs of all stored positions, used to detect duplicates.*/
	private List<Long> allPositionsIds = new ArrayList<Long>();

	/**
	 * Constructor.
	 */
	public PositionModel() {
		// The local device's list exists from the start, so the local-position methods can call
		// get without a null check. Other devices get a list on their first addPosition.
		this.posPerDevice.put(IdUtil.DEVICE_ID, new ArrayList<PositionUpdate>());
	}

	/**
	 * Adds an Observer.
	 * @param listener the listener to notify.
	 */
	public void addListener(final Observer<PositionUpdate> listener) {
		this.listeners.addObserver(listener);
	}

	/**
	 * Returns all positions on a specific height.
	 * @param devId the ID of the device.
	 * @param floorLevel the lower boundary. If null, all positions are returned.
	 * @param upperBoundLevel the upper boundary.
	 * @return positions of the device on the specific floor.
	 */
	public List<PositionUpdate> selectPositionsByZ(final Integer devId, final Double floorLevel,
																									final double upperBoundLevel) {

		// devId must already have a list. The range is half-open: with floorLevel 0.0 and
		// upperBoundLevel 3.0, z = 3.0 is excluded.
		List<PositionUpdate> allPositions = this.posPerDevice.get(devId);
		List<PositionUpdate> selectedPositions;

		if (floorLevel != null) {
			selectedPositions = new ArrayList<PositionUpdate>();
			for (int i = 0; i < allPositions.size(); i++) {
				PositionUpdate pu = allPositions.get(i);
				if (pu.getZ() >= floorLevel && pu.getZ() < upperBoundLevel) {
					selectedPositions.add(pu);
				}
			}
		} else {
			selectedPositions = new ArrayList<PositionUpdate>(allPositions);
		}
		return selectedPositions;
	}

	/**
	 * Returns a certain number of local positions.
	 * @param maxNumOfPositions the maximum number of positions. 
	 * @return the historic of local positions. Can be less then maxNumOfPositions and even empty.
	 */
	public ArrayList<TimestampedPosition> getLocalPosHistory(final int maxNumOfPositions) {
		return getPosHistory(IdUtil.DEVICE_ID, maxNumOfPositions);
	}

	/**
	 * Returns a certain number of positions of a specific device.
	 * @param deviceId the ID of the device.
	 * @param maxNumOfPositions the maximum number of positions.
	 * @return list of positions which can be empty and smaller than maxNumOfPositions.
	 */
	public ArrayList<TimestampedPosition> getPosHistory(final int deviceId, 
																									final int maxNumOfPositions) {
		List<PositionUpdate> tmpList = this.posPerDevice.get(deviceId);
		// The result is newest first. For example, 5 stored positions and a maximum of 3 return
		// indices 4, 3, 2. Zero gives an empty list, and a negative maximum makes the ArrayList
		// constructor throw.
		int historyLength = Math.min(tmpList.size(), maxNumOfPositions);
		ArrayList<TimestampedPosition> history = new ArrayList<TimestampedPosition>(historyLength);
		for (int i = tmpList.size() - 1; i >= tmpList.size() - historyLength; i--) {
			history.add(tmpList.get(i).getTimedPosition());
		}
		return history;
	}

	/**
	 * Returns the current local position.
	 * @return the current position. Can be null.
	 */
	public TimestampedPosition getCurrentLocalPosition() {
		List<PositionUpdate> tmpList = this.posPerDevice.get(IdUtil.DEVICE_ID);
		TimestampedPosition pos = null;
		if (tmpList.size() > 0) {
			// The last element is the newest, because addPosition sorts the list by time after
			// every insertion.
			pos = tmpList.get(tmpList.size() - 1).getTimedPosition();
		}
		return pos;
	}

	/**
	 * Adds a new position to the model and notifies all listeners.
	 * Duplicated positions are not allowed.
	 * @param pUp the position update.
	 */
	public void addPosition(final PositionUpdate pUp) {

		/** Is used to notify the listeners, only if the position was added. */
		boolean positionAdded = false;

		// get the map corresponding to the device which is contained in the id
		Integer devId = IdUtil.extractDeviceId(pUp.getId());
		ArrayList<PositionUpdate> list;

		// The first position of an unknown device creates its list. From then on getDeviceIDs
		// includes that device.
		synchronized (this.posPerDevice) {
			list = this.posPerDevice.get(devId);
			if (list == null) { // create new list for a new station
				list = new ArrayList<PositionUpdate>();
				this.posPerDevice.put(devId, list);
				log.debug("created new list for device id=" + devId);
			}
		}
		
		// add synchronized
		synchronized (list) {
			synchronized (this.allPositionsIds) {
			Long id = pUp.getId();
			// Duplicates are detected by ID across all devices, using a linear scan of every ID
			// ever added. A duplicate is neither stored nor reported to listeners.
			if (!this.allPositionsIds.contains(id)) {
				list.add(pUp);
				this.allPositionsIds.add(id);
				// Sorting after each add keeps the time order that the history methods rely on,
				// even when updates arrive out of order.
				Collections.sort(list, PositionUpdate.getByTimeComparator());
				positionAdded = true;
			} else {
				// The warning is logged only when an equal update is found in this device's list.
				for (Iterator<PositionUpdate> it = list.iterator(); it.hasNext();) {
					PositionUpdate tmpPos = it.next();
					if (tmpPos.equals(pUp)) {
						log.warn("position added twice: " + pUp + " == " + tmpPos);
					}
				}
			}

			}
		}

		// notify outside the synch block
		if (positionAdded) {
			log.trace("position added " + pUp);
			// Listeners run without holding the device list's lock.
			this.listeners.notifyAll(pUp);
		}
	}

	/**
	 * Returns the local positions copied into a list.
	 * @return the local positions. Is not null.
	 */
	public List<PositionUpdate> getLocalPosHistoryAsUpdates() {
		ArrayList<PositionUpdate> list = this.posPerDevice.get(IdUtil.DEVICE_ID);
		List<PositionUpdate> copiedList = new ArrayList<PositionUpdate>(list.size());
		if (list != null) {
			synchronized (list) {
				copiedList.addAll(list);
			}
		}
		
		return copiedList;
	}

	/**
	 * Returns the device IDs for which we have ever had sensor information.
	 * @return the device Ids. 
	 */
	public Set<Integer> getDeviceIDs() {
		// This is a read-only view backed by the map, so it also shows devices added later.
		return Collections.unmodifiableSet(this.posPerDevice.keySet());
	}

	/**
	 * Returns the number of positions for a device.
	 * @param devId the device the ID from which the number of positions are returned. Must exist.
	 * @return the number of positions. 
	 */
	public int getNumOfPositions(final int devId) {
		return this.posPerDevice.get(devId).size();
	}
}
