package at.ixdavan.bauinf.sensor;

/**
 * What the building model tells the sensor data integration.
 */
public interface BIMSensorInterface {

	public void setStairReachable(boolean stairReachable);

}
