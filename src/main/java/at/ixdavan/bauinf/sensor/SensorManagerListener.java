package at.ixdavan.bauinf.sensor;

/**
 * Is told about each sensor a {@link SensorManager} adds or stops.
 */
public interface SensorManagerListener {

	public void sensorAdded(SensorManager manager, SensorId id);

	public void sensorStopped(SensorManager manager, SensorId id);

}
