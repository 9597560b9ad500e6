/*
 * Serial link to the sensor with 38400 baud, 8 data bits, 1 stop bit and parity 0.
 * testTimerTickSettingsSetMode first leaves continuous mode if the device is streaming. It then
 * reads the timer tick duration from four EEPROM words and compares it with TIMER_TICK_DURATION,
 * and finally switches to continuous mode when asked.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.SerialSensorIO;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class MicroStrainIO extends SerialSensorIO {
	private final static Logger log = Logger.getLogger(MicroStrainIO.class);

	@Override
	public Map<String, Integer> getPortConfig() {
		final Map<String,Integer> config = new TreeMap<String, Integer>();
		config.put("BAUDRATE", 38400);
		config.put("DATA_BITS", 8);
		config.put("STOP_BITS", 1);
		config.put("PARITY", 0);
		return config;
	}

	public boolean testTimerTickSettingsSetMode(final boolean setToPolling, final NumericalCommand cmd) throws IOException {
		// Passes MAX_CALCULATION_CYCLE_MS, which is 20 ms with the default tick.
		final boolean originalContinuous = isContinuous(MicroStrainCommand.MAX_CALCULATION_CYCLE_MS);
		if (originalContinuous) {
			if (setToPolling) log.info("set to polling mode");
			// Sent whether setToPolling is true or false; only the log line depends on it.
			final SetContinuousMode setCmd = new SetContinuousMode(0);
			if (!execute(setCmd)) {
				log.error("could not change mode as necessary");
			}
		}
		
		final double timerTickDurationInEEPromInSeconds = getTimerTickDurationFromEEPROM();

		boolean settingsOk;
		// Exact double comparison: the EEPROM product must equal the Prefs value bit for bit. On a
		// mismatch the method returns false and only logs an error, and the mode switch below
		// still runs.
		if (timerTickDurationInEEPromInSeconds == MicroStrainCommand.TIMER_TICK_DURATION) {
			settingsOk = true;
		} else {
			settingsOk = false;
		}
		
		if (!settingsOk) {
			String msg = "MicroStrainCommand.TIMER_TICK_DURATION = ";
			msg += MicroStrainCommand.TIMER_TICK_DURATION;
			msg += " not matching EEPROM value = " + timerTickDurationInEEPromInSeconds;
			log.error(msg);
		}
		
		// cmd is used only on this branch, so callers that pass setToPolling true may pass null.
		if (!setToPolling) {
			if (!originalContinuous) log.info("set to continuous mode");
			final SetContinuousMode setCmd = new SetContinuousMode(cmd.getCommandByte());
			if (!execute(setCmd)) {
				log.error("could not change mode as necessary");
			}
		}
		
		return settingsOk;
	}
	
	private double getTimerTickDurationFromEEPROM() throws IOException {
		// An invalid read does not stop the later reads, but any one of them makes the method
		// throw IOException at the end.
		boolean allCommandsValid = true;
		
		final ReadEEPROMvalueChecked readCmdAt238 = new ReadEEPROMvalueChecked(238);
		execute(readCmdAt238);
		if (allCommandsValid && readCmdAt238.isValid()) {
			allCommandsValid = true;
		} else {
			allCommandsValid = false;
		}
		double timerTickDuration = readCmdAt238.value;
		log.debug("read EEPROM value at address #"+readCmdAt238.ADDR_TO_READ+": " + readCmdAt238.value);
		
		final ReadEEPROMvalueChecked readCmdAt240 = new ReadEEPROMvalueChecked(240);
		execute(readCmdAt240);
		if (allCommandsValid && readCmdAt240.isValid()) {
			allCommandsValid = true;
		} else {
			allCommandsValid = false;
		}
		timerTickDuration = timerTickDuration*readCmdAt240.value;
		log.debug("read EEPROM value at address #"+readCmdAt240.ADDR_TO_READ+": " + readCmdAt240.value);

		final ReadEEPROMvalueChecked readCmdAt242 = new ReadEEPROMvalueChecked(242);
		execute(readCmdAt242);
		if (allCommandsValid && readCmdAt242.isValid()) {
			allCommandsValid = true;
		} else {
			allCommandsValid = false;
		}
		timerTickDuration = timerTickDuration*readCmdAt242.value;
		log.debug("read EEPROM value at address #"+readCmdAt242.ADDR_TO_READ+": " + readCmdAt242.value);

		final ReadEEPROMvalueChecked readCmdAt246 = new ReadEEPROMvalueChecked(246);
		execute(readCmdAt246);
		if (allCommandsValid && readCmdAt246.isValid()) {
			allCommandsValid = true;
		} else {
			allCommandsValid = false;
		}
		timerTickDuration = timerTickDuration*readCmdAt246.value;
		log.debug("read EEPROM value at address #"+readCmdAt246.ADDR_TO_READ+": " + readCmdAt246.value);
		
		if (!allCommandsValid) throw new IOException();
		
		// The four words are multiplied and scaled by 1E-7 to seconds; the words written by
		// setTimerTickTo10ms (4, 10, 250, 10) give 100000 × 1E-7 = 0.01 s.
		return timerTickDuration * 1E-7;
		
	}

}
