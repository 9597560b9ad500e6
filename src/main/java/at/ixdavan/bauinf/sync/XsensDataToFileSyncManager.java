package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.io.AsyncFileWriter;
import at.ixdavan.bauinf.io.SensorSampleContainer;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.XsensStrategy;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.utils.IdUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writes all {@link MTDataUpdate}s that are received to a file in the sample format of
 * {@link XsensStrategy}.
 */
public class XsensDataToFileSyncManager extends SyncManager {

	/**
	 * Sentinel for "no device seen yet". The assert in checkDevId expects no real device id to
	 * equal -1.
	 */
	private static final int INITIAL_DEVICE_ID = -1;

	private static final Logger log = Logger.getLogger( XsensDataToFileSyncManager.class );

	// remote means here: all updates, except those referencing a local id!
	private static final SensorId REMOTE_SENSOR_ID = new SensorId(SensorType.XSENS, "remote");

	private int firstMTDataId = INITIAL_DEVICE_ID;

	private XsensStrategy strategy;
	private SensorSampleContainer container;

	/**
	 * Writes all {@link MTDataUpdate}s received to the passed file. If the file is not given or
	 * could not be opened, {@link MTDataUpdate}s are dropped. All other updates are passed to
	 * the super-class.
	 */
	public XsensDataToFileSyncManager(File file) {
		// strategy and container are set only here. recvUpdate uses strategy only when container
		// is non-null, so a failed open leaves both unused.
		if (file != null) {
			try {
				strategy = new XsensStrategy();
				AsyncFileWriter writer = new AsyncFileWriter(file);
				container = SensorSampleContainer.create(writer, REMOTE_SENSOR_ID);
			} catch (IOException e) {
				log.error("could not open file for writing: " + file, e);
			}
		}
	}

	@Override
	public void recvUpdate(DataUpdate update) {
		// MTDataUpdates never reach the super-class, so they are neither buffered nor forwarded.
		if (update instanceof MTDataUpdate) {
			if (container != null) {
				MTDataUpdate rawDataUpdate = (MTDataUpdate) update;
				checkDevId(rawDataUpdate);
				String cmdString = strategy.createSampleFileString(rawDataUpdate.getCommand());
				container.write(REMOTE_SENSOR_ID, cmdString);
			}
		} else {
			super.recvUpdate(update);
		}
	}

	/**
	 * The first device id seen fixes the file's source. An update from any other device throws out
	 * of recvUpdate, and nothing is written for it.
	 */
	private void checkDevId(MTDataUpdate update) {
		int devId = IdUtil.extractDeviceId(update.getId());

		assert devId != INITIAL_DEVICE_ID;

		if (firstMTDataId == INITIAL_DEVICE_ID) {
			firstMTDataId = devId;
		} else {
			if (firstMTDataId != devId) {
				String msg = "Already writing data from " + firstMTDataId;
				msg += " to file, cannot write data from " + devId;
				throw new RuntimeException(msg);
			}
		}
	}
}
