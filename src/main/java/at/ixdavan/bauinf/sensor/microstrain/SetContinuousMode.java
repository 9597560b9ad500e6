/*
 * Sends the continuous-mode command with a target command element, either starting continuous
 * output of that command or stopping it with STOP_CONTINUOUS. The two cases are judged
 * differently. A stop counts as valid once the leftover input has been drained, whatever the poll
 * reply was. A start counts as valid only when the reply echoes the command, a zero and the
 * target.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Starts continuous mode with the given command or stops it
 * (STOP_CONTINUOUS).
 */
public class SetContinuousMode extends MicroStrainCommand {
  public static final int COMMAND = 0x10;

  public static final int STOP_CONTINUOUS = 0x00;

  public static final int RESULT_BYTES = 7;

  public final int CMD_TO_EXECUTE;

  private static final Logger log = Logger.getLogger(SetContinuousMode.class);

  public SetContinuousMode(int cmdToExecute) {
    CMD_TO_EXECUTE = cmdToExecute;
  }

  @Override
  public double getTime() {
    throw new RuntimeException("SetContinuousMode cannot return time value");
  }

  @Override
  public void execute(OutputStream os, InputStream is) {
    // Starts invalid so that a failed drain or a bad or null reply leaves it invalid.
    setValid(false);
    int returnVal[] = executePoll(os, is, new int[] { COMMAND, 0x00, CMD_TO_EXECUTE }, RESULT_BYTES);

    // On stop, the poll reply is not checked; the input stream is drained instead.
    if (CMD_TO_EXECUTE == STOP_CONTINUOUS) {
      try {
        cleanUpContinuousMode(is);
        setValid(true);
      } catch (IOException e) {
        log.error("could not execute SetContinuousMode", e);
      }
    }

    // Each check can only turn valid false, never back to true; for target 0x05, the reply {0x10,
    // 0x00, 0x05} stays valid.
    if (CMD_TO_EXECUTE != STOP_CONTINUOUS && returnVal != null) {
      boolean valid = true;
      valid = (returnVal[0] == COMMAND) ? valid : false;      
      valid = (returnVal[1] == 0x00) ? valid : false;
      valid = (returnVal[2] == CMD_TO_EXECUTE) ? valid : false;
      setValid(valid);
    }
  }

  /**
   * cleans up continuous mode and removes all remaining data from i/o stream
   */
  private void cleanUpContinuousMode(InputStream is) throws IOException {
    // An interrupt only cuts the wait short and is logged, and the drain still runs afterwards.
    try {
      // make sure that all data is commited to stream
      Thread.sleep(MAX_CALCULATION_CYCLE_MS);
    } catch (InterruptedException e) {
      log.debug("InterruptedException while cleaning up continuous mode");
    }

    // read rest of data
    while (is.available() > 0) {
      // A read error is logged and the loop goes on while available() still reports bytes.
      try {
        is.read();
      } catch (IOException e) {
        log.error("could not clean up continuous mode", e);
      }
    }
  }

  @Override
  public Command getInstance() {
    return new SetContinuousMode(CMD_TO_EXECUTE);
  }

}
