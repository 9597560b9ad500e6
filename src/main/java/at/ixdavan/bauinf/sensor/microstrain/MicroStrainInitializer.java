/*
 * Opens the sensor on a serial interface and checks its EEPROM timer tick against the configured
 * value. If they match, it starts a polling or continuous agent according to USE_POLLING. A null
 * agent marks a failed initialization, and the port is closed on a tick mismatch or an
 * IOException. setTimerTickTo10ms rewrites the four EEPROM tick words.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.PollingAgent;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MicroStrainInitializer implements SensorInitializer {

	private static final Logger log = Logger.getLogger(MicroStrainInitializer.class);

	private AbstractSensorAgent agent = null;

	@SuppressWarnings("static-access")
	public MicroStrainInitializer(final String iface) {
		MicroStrainIO io = null;
		final SensorId sensorId = new SensorId(SensorType.MICROSTRAIN, iface);
		try {
			io = new MicroStrainIO();
			io.openPort(iface);

			final NumericalCommand cmd = new GetGStabilizedQuatsAndVects();
			final MicroStrainStrategy strategy = new MicroStrainStrategy();
						
			if (io.testTimerTickSettingsSetMode(MicroStrainCommand.USE_POLLING, cmd)) {
				if (MicroStrainCommand.USE_POLLING) {
					agent = new PollingAgent(io, sensorId, cmd, strategy, SensorManager.IMU_CHUNK_SIZE);
				} else {
					agent = new ContinuousAgent(io, sensorId, cmd, strategy, SensorManager.IMU_CHUNK_SIZE);
				}
				SensorManager.startSensorThread(agent);
			} else {
				io.close();
			}
		} catch (final IOException e) {
			// Covers failures in openPort and in the EEPROM check; the port is closed only if io
			// was created.
			agent = null;
			if (io != null) {
				io.close();
			}
			log.error("error during opening serial port to sensor", e);
		}
	}

	public static boolean setTimerTickTo10ms(final String iface) {
		boolean operationCompleted = false;

		final MicroStrainIO sIO = new MicroStrainIO();

		try {
			sIO.openPort(iface);
			// Writes happen only when the stored tick differs from the configured one, so a device
			// that already matches returns false without any write.
			if (!sIO.testTimerTickSettingsSetMode(true, null)) {
				
				final WriteEEPROMvalueChecked writeCmdAt238 = new WriteEEPROMvalueChecked(238, 0x0004);
				operationCompleted = sIO.execute(writeCmdAt238);


				final WriteEEPROMvalueChecked writeCmdAt240 = new WriteEEPROMvalueChecked(240, 0x000A);
				// The && short-circuits, so the remaining writes are skipped after the first
				// failed write.
				operationCompleted = operationCompleted && sIO.execute(writeCmdAt240);

				final WriteEEPROMvalueChecked writeCmdAt242 = new WriteEEPROMvalueChecked(242, 0x00FA);
				operationCompleted = operationCompleted && sIO.execute(writeCmdAt242);

				final WriteEEPROMvalueChecked writeCmdAt246 = new WriteEEPROMvalueChecked(246, 0x000A);
				operationCompleted = operationCompleted && sIO.execute(writeCmdAt246);
			}
		} catch (final IOException ex) {
			log.error("error setting timer tick value", ex);
		} finally {
			sIO.close();
		}
		return operationCompleted;
	}

	@Override
	public AbstractSensorAgent getAgent() {
		return agent;
	}

	@Override
	public List<String> getAdditionalLines() {
		return new ArrayList<String>();
	}

	@Override
	public boolean initializationSuccessful() {
		return agent != null;
	}

}
