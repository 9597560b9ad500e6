package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;

/**
 * Destination of the data lines that sensor agents log.
 */
public interface SensorLogger {

	/**
	 * Logs one line of data of the given sensor.
	 */
	void write(SensorId sensor, String data);

	/**
	 * Ends logging for the given sensor; later data of that sensor is not logged.
	 */
	void closeFor(SensorId sensorId);
}
