/*
 * Sensor agent that runs its command back to back with no pause until continueRunning reports
 * false, then calls cleanUp.
 */
package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

public class ContinuousAgent extends AbstractSensorAgent {
	private static final Logger log = Logger.getLogger(ContinuousAgent.class);

	public ContinuousAgent(final SensorIO sensor, SensorId sensorId,
			Command cmd, final ImmediateProcessingStrategy pStrategy,
			int chunkSize) {
		super(sensor, sensorId, cmd, pStrategy, chunkSize);
	}

	public void run() {
		log.debug("ContinuousAgent started...");

		if (getCommand() == null) {
			throw new RuntimeException("no command to execute");
		}

		while (continueRunning()) {
			try {
				executeCommand();
			} catch (Exception e) {
				log.error("general error reading data", e);
			}
		}

		cleanUp();
	}
}
