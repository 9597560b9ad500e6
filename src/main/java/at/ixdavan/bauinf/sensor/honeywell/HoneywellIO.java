/*
 * Supplies serial settings for the Honeywell sensor: 19200 baud, 8 data bits, 1 stop bit and
 * parity value 0.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.SerialSensorIO;

import java.util.Map;
import java.util.TreeMap;

public class HoneywellIO extends SerialSensorIO {

	@Override
	public Map<String, Integer> getPortConfig() {
		Map<String, Integer> config = new TreeMap<String, Integer>();
		config.put("BAUDRATE", 19200);
		config.put("DATA_BITS", 8);
		config.put("STOP_BITS", 1);
		config.put("PARITY", 0);
		return config;
	}
}
