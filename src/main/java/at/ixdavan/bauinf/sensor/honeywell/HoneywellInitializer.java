/*
 * Opens the given serial interface and wraps it in a ContinuousAgent that reads CommandEPOSN
 * packets one at a time with no immediate processing. It then starts the agent's thread through
 * SensorManager.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ImmediateProcessingStrategy;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.SerialSensorIO;

import java.io.IOException;

import org.apache.log4j.Logger;

public class HoneywellInitializer {

	private static final Logger log = Logger.getLogger(HoneywellInitializer.class);

	private static final int IMU_CHUNK_SIZE = 1;

	public static AbstractSensorAgent startDRM4000(String iface) {

		AbstractSensorAgent dataProvider = null;

		SerialSensorIO io = null;
		try {
			io = new HoneywellIO();
			io.openPort(iface);

			SensorId sensorId = new SensorId(SensorType.DRM4000, iface);
			dataProvider = new ContinuousAgent(io, sensorId, new CommandEPOSN(), ImmediateProcessingStrategy.DO_NOTHING, IMU_CHUNK_SIZE);

			SensorManager.startSensorThread(dataProvider);
		} catch (IOException e) {

			// On IOException the port is closed and the error logged; the returned agent is null
			// unless the failure came after it was built, so callers must check for null.
			if (io != null)
				io.close();

			log.error("error during opening serial port to sensor", e);

		}

		return dataProvider;
	}

}
