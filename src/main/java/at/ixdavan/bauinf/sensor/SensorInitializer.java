package at.ixdavan.bauinf.sensor;

import java.util.List;

/**
 * Opens and sets up one sensor and builds the agent that reads it.
 */
public interface SensorInitializer {

	/**
	 * @return the agent reading the sensor, null if the initialization failed
	 */
	public AbstractSensorAgent getAgent();

	/**
	 * @return lines that describe the sensor's data, written to the head of its sample file
	 */
	public List<String> getAdditionalLines();

	public boolean initializationSuccessful();

}
