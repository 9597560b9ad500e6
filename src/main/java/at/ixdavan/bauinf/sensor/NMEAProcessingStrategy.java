/*
 * Passes commands through unchanged and logs the data element of an NMEACommand; any other command
 * type throws ClassCastException.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.gt750gps.NMEACommand;

public class NMEAProcessingStrategy implements ImmediateProcessingStrategy {
	@Override
	public Command firstProcessing(Command cmd) {
		return cmd;
	}
	
	@Override
	public String createSampleFileString(Command cmd) {
		return ((NMEACommand) cmd).getDataElement().toString();
	}
}
