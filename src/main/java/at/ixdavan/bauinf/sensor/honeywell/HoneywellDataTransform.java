/*
 * Converts Honeywell EPOSN packets into positions relative to the first one received, stamped with
 * the current system time; other command types are ignored.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * computes positions out of the sensor data
 * 
 */
public class HoneywellDataTransform extends AbstractDataTransformation {

	private static final Logger log = Logger.getLogger(HoneywellDataTransform.class);

	/**
	 * Origin captured from the first EPOSN packet and kept for this object's lifetime; its z is
	 * always 0, so every output z is 0.
	 */
	private RawPosition initPos = null;

	public HoneywellDataTransform(SensorDataProvider provider) {
		super(provider);
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "Honeywell DRM 4000";
	}

	@Override
	protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
		log.trace("enter getAndProcessData");

		List<RawPosition> resultingPositions = new ArrayList<RawPosition>();
		for (Command cmd : data) {

			if (cmd instanceof CommandEPOSN) {

				CommandEPOSN eposn = (CommandEPOSN) cmd;
				double time = System.currentTimeMillis();
				// Northing goes to x and easting to y; for example, a first packet at (1000, 2000)
				// and a later one at (1005, 1998) yield (5, -2).
				double x = eposn.getNorthing();
				double y = eposn.getEasting();

				// the first received position becomes the origin
				if (initPos == null) {
					initPos = new RawPosition(time, x, y, 0.0);
				}

				RawPosition currentPos = new RawPosition(time, x - initPos.x, y - initPos.y, 0.0 - initPos.z);
				resultingPositions.add(currentPos);

			}

		}
		log.trace("leave getAndProcessData");

		return resultingPositions;
	}
}
