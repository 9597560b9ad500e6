package at.ixdavan.bauinf.sensor;

/**
 * The link to a sensor device: executes commands on it and closes it.
 */
public interface SensorIO {

	/**
	 * @return true if the command was executed successfully
	 */
	public boolean execute(Command cmd);

	public void close();

}
