/*
 * Fixed serial settings for the sensor port: 230400 baud, 8 data bits, 1 stop bit and parity code
 * 0, in a key-sorted map.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.SerialSensorIO;

import java.util.Map;
import java.util.TreeMap;

public class XsensIO extends SerialSensorIO {

	@Override
	public Map<String, Integer> getPortConfig() {
		Map<String, Integer> config = new TreeMap<String, Integer>();
		config.put("BAUDRATE", 230400);
		config.put("DATA_BITS", 8);
		config.put("STOP_BITS", 1);
		config.put("PARITY", 0);
		return config;
	}
}
