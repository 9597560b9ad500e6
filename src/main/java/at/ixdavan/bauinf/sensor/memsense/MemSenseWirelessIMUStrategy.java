/*
 * Prepares MemSense commands before they are logged. It invalidates the first five commands. For
 * every later command it replaces the TIME slot, a 16-bit sample counter that wraps, with
 * wall-clock seconds. The first accepted command sets the cycle start to the current time minus
 * its counter time and is stamped with the current time. A later command whose counter does not
 * exceed the previous one starts a new cycle, which moves the cycle start forward by CYCLE_TIME.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;

import org.apache.log4j.Logger;

public class MemSenseWirelessIMUStrategy extends SampleLogStrategy {
	public static final int DISCARDED_SAMPLES = 5;
    private final static Logger log = Logger.getLogger(MemSenseWirelessIMUStrategy.class);
	private double cycleStartTime = -1;
	private int lastSampleCount = -1;
	private int sampleIndex = 0;
	private double currentCycleTime = 0;
	private double lastSampleTimerCount = 0;
	
	@Override
	public Command firstProcessing(Command cmd) {
		// Post-increment, so calls 0 to 4 are invalidated and call 5 is the first one processed.
		if (this.sampleIndex++ < MemSenseWirelessIMUStrategy.DISCARDED_SAMPLES) {
			cmd.setValid(false);
			log.debug("invalidated sample #" + (sampleIndex - 1));
		} else {
			final MemSenseWirelessIMUCmd memSenseCmd = (MemSenseWirelessIMUCmd)cmd;
			int sampleCount = (int)Math.round(memSenseCmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataArrIdx()]);
			// E.g. a count of 32768 gives about 1.0 s.
			double sensorLocalTime = MemSenseWirelessIMUCmd.SAMPLE_COUNT_SCALE * sampleCount;
			
			if (this.cycleStartTime < 0) {
				double currentTime = System.currentTimeMillis() / 1000.0d;
				this.cycleStartTime = currentTime - sensorLocalTime;
				
				memSenseCmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataArrIdx()] = currentTime;
			} else {
				// An equal count also counts as a wrap, not only a smaller one.
				if (this.lastSampleCount >= sampleCount) {
					this.cycleStartTime += MemSenseWirelessIMUCmd.CYCLE_TIME;
				}
				
				double time = this.cycleStartTime + sensorLocalTime;
				
				memSenseCmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataArrIdx()] = time;
			}
			
			this.lastSampleCount = sampleCount;
		}
		
		return cmd;
	}

	@Override
	protected double[] commandToFileFormat(Command cmd) {
		return MemSenseWirelessIMUCmd.commandToFileFormat((MemSenseWirelessIMUCmd)cmd);
	} 
}
