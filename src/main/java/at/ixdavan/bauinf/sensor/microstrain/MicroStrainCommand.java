/*
 * Base for MicroStrain commands: execute sends a request and reads the reply by polling or from
 * the continuous stream, then drops any reply whose 16-bit checksum does not match and marks the
 * command invalid. Timing constants are read from Prefs once, when the class loads.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class MicroStrainCommand extends Command {

	private final static Logger log = Logger.getLogger(MicroStrainCommand.class);
	
	public static final boolean USE_POLLING = Prefs.getBoolean("microstrain_use_polling", true);
	public static final double TIMER_TICK_DURATION = Prefs.getDouble("microstrain_timer_tick_duration", 6.5536E-3);
	public static final int MAX_TIMER_TICKS = 0xFFFF;
	/**
	 * One full 16-bit tick counter cycle; with the default tick of 6.5536E-3 s it is 6.5536E-3 ×
	 * 65535 ≈ 429.5 s.
	 */
	public static final double CYCLE_TIME = TIMER_TICK_DURATION * MAX_TIMER_TICKS;
	/**
	 * With the default tick, three ticks are 19.66 ms; adding 1 and truncating gives 20 ms.
	 */
	public static final long MAX_CALCULATION_CYCLE_MS = (long)(TIMER_TICK_DURATION * 3 * 1000 + 1);
	public static final int CHECKSUM_MASK = 0xFFFF;

    protected int[] execute(OutputStream outputStream, InputStream inputStream,
			final int[] cmd, final int resultSize, final boolean usePolling) {
		int[] input = null;
		
		if (usePolling) {
			input = super.executePoll(outputStream, inputStream, cmd, resultSize);
		} else {
			input = super.executeContinous(inputStream, new int[]{cmd[0], },resultSize);
		}
		
		if (input != null) {
			final boolean isCheckSumOk = isCheckSumOk(input);
			if (!isCheckSumOk) {
				input = null;
				setValid(false);
				log.info("checksum not matched");
			}
		}
		return input;
	}

	private final boolean isCheckSumOk(final int[] input) {
		int computedCheckSum = input[0] & 0xFF;
		// Adds the first entry and each 16-bit word from index 1 up to, but not including, the
		// last two entries, which hold the given checksum; for a 7-entry reply the words at 1 and
		// 3 are summed.
		for (int i=1; i < input.length-2; i+=2) {
			computedCheckSum += ConversionUtil.readUnsignedShort(input, i);
		}
		computedCheckSum &= CHECKSUM_MASK;
		
		final int givenCheckSum = ConversionUtil.readUnsignedShort(input, input.length-2);
		
		return (givenCheckSum == computedCheckSum);
	}
}
