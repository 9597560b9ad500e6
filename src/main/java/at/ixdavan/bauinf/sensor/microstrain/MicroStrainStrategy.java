/*
 * Replaces each numerical command's tick count with an absolute time in seconds. The first sample
 * anchors the sensor clock to the system clock, and later samples add CYCLE_TIME whenever the
 * 16-bit tick counter wraps. Other commands pass through unchanged.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;

public class MicroStrainStrategy extends SampleLogStrategy {

	private double cycleStartTime = -1.0;
	private double lastSensorTimeTick = -1.0;

	public MicroStrainStrategy() {
	}

	@Override
	public Command firstProcessing(final Command input) {
		final Command result;
		if (!(input instanceof NumericalCommand)) {
			result = input;
		} else {
			final NumericalCommand cmd = (NumericalCommand) input;
			final double timeTicks = cmd.data[cmd.getTimerIndex()];
			final double sensorLocalTime = timeTicks * NumericalCommand.TIMER_TICK_DURATION;
			
			if (cycleStartTime < 0.0) {
				final double currentTime = System.currentTimeMillis() / 1000.0;
				cycleStartTime = currentTime - sensorLocalTime;
				cmd.data[cmd.getTimerIndex()] = currentTime;
			} else {
				// A tick count that is not greater than the previous one counts as a wrap, so a
				// repeated tick value also moves the time on by a full cycle.
				if (lastSensorTimeTick >= timeTicks) { 
					cycleStartTime += NumericalCommand.CYCLE_TIME;
				}
				
				final double time = cycleStartTime + sensorLocalTime;
				cmd.data[cmd.getTimerIndex()] = time;
			}
			lastSensorTimeTick = timeTicks;
			result = cmd;
		}
		return result;
	}

	@Override
	protected double[] commandToFileFormat(final Command cmd) {
		return MicroStrainDataTransform.commandToFileFormat( (GetGStabilizedQuatsAndVects) cmd );
	}
}
