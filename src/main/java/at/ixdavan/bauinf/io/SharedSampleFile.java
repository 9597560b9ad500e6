/*
 * Collects the sensors that will share one sample output file, then opens that file once and
 * routes each sensor's lines into it until every sensor has been closed. All sensors must be added
 * before startLogging. That method names the file after the single sensor's type, or "multisensor"
 * for several, creates a SensorSampleContainer over the sensor set and first writes each sensor's
 * queued additional lines. Sensors are then removed one at a time; the container is closed and
 * dropped when the last one goes, after which isClosed reports true.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Used if the same sample file is written by several sensors.
 *
 */
public class SharedSampleFile implements SensorLogger {
	private static final Logger log = Logger.getLogger(SharedSampleFile.class);
	private SensorSampleContainer containerFile;
	/**
	 * Maps each sensor to the extra lines written for it when logging starts; replaced by a fresh
	 * copy on each removal rather than modified in place.
	 */
	private Map<SensorId, List<String>> sensors = new HashMap<SensorId, List<String>>();
	private boolean started = false;

	public void addSensor(SensorId sensorId) {
		addSensor(sensorId, new ArrayList<String>());
	}

	public void addSensor(SensorId sensorId, List<String> additionalLines) {
		if (isStarted()) {
			throw new IllegalStateException("Cannot add sensor to already started logging.");
		}
		if (sensors.containsKey(sensorId)) {
			throw new IllegalArgumentException("The sensor " + sensorId + " has already been added.");
		}
		sensors.put(sensorId, additionalLines);
	}

	public List<SensorId> getSensors() {
		return new ArrayList<SensorId>(sensors.keySet());
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isClosed() {
		// Also true when startLogging could not create the file, because the container then stays
		// null.
		return started && containerFile == null;
	}

	public synchronized void startLogging() {
		if (isStarted()) {
			throw new IllegalStateException("Cannot start logging on already started/closed file");
		}
		Set<SensorId> keySet = sensors.keySet();
		String partOfFilename;
		if (sensors.size() > 1) {
			partOfFilename = "multisensor";
		} else if (sensors.size() == 1) {
			partOfFilename = keySet.iterator().next().type.toString();
		} else {
			throw new IllegalStateException("no sensor added");
		}
		File file = SensorManager.createOutputFile(partOfFilename);
		try {
			AsyncFileWriter writer = new AsyncFileWriter(file);
			SensorSampleContainer newContainer = SensorSampleContainer.create(writer, keySet);
			for (SensorId sensorId1 : keySet) {
				for (String additionalLine : sensors.get(sensorId1)) {
					newContainer.write(sensorId1, additionalLine);
				}
			}
			containerFile = newContainer;
		} catch (IOException e) {
			// On failure the container stays null but started is still set below, so later writes
			// are ignored and the object reads as closed.
			log.error("could not create sample output file: " + file, e);
		}
		started = true;
	}

	public void write(SensorId sensorId, String lineOfData) {
		// Lines from sensors never added or already closed, and lines sent before start or after
		// the last close, are dropped without notice.
		if (started && !isClosed() && sensors.containsKey(sensorId)) {
			try {
				containerFile.write(sensorId, lineOfData);
			} catch (NullPointerException e) {
				if (containerFile != null) {
					throw e;
				}
			}
		}
	}

	public synchronized void closeFor(SensorId sensorId) {
		if (sensors.containsKey(sensorId)) {
			closeForInternal(sensorId);
		}
	}

	private synchronized void closeForInternal(SensorId sensorId) {
		Map<SensorId, List<String>> tmpSensors = new HashMap<SensorId, List<String>>(sensors);
		tmpSensors.remove(sensorId);
		// Swapping in a copy lets close() keep iterating the old key set while entries are
		// removed, so no ConcurrentModificationException occurs.
		sensors = tmpSensors;
		if (containerFile != null) {
			containerFile.closeFor(sensorId);
			if (sensors.isEmpty()) {
				containerFile.close();
				containerFile = null;
			}
		}
	}

	public synchronized void close() {
		for (SensorId sensorId : sensors.keySet()) {
			closeForInternal(sensorId);
		}
	}
}
