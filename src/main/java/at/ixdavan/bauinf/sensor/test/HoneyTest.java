/*
 * Manual test for a Honeywell sensor on /dev/ttyUSB0. main configures log4j from the logging
 * config file and runs the command test. That test loops forever, executing one EPOSN command and
 * printing time, northing and easting, or a notice when execution fails. startRawTest instead
 * streams raw bytes in a background thread, and a key-press thread resets the byte counter. Both
 * threads guard the counter with the MiniThread lock.
 */
package at.ixdavan.bauinf.sensor.test;

import at.ixdavan.bauinf.sensor.honeywell.CommandEPOSN;
import at.ixdavan.bauinf.sensor.honeywell.HoneywellIO;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class HoneyTest {
  private static final Logger log = Logger.getLogger(HoneyTest.class);

  public static void main(String[] args) throws IOException {

    PropertyConfigurator.configure(ConfigReader.getProperties(Prefs.getLoggingConfigFile()));

    new HoneyTest().startCommandBaseTest();
  }

  public void startCommandBaseTest() throws IOException {
    HoneywellIO io = new HoneywellIO();
    io.openPort("/dev/ttyUSB0");

    CommandEPOSN prototype = new CommandEPOSN();
    // One copy, taken from getInstance on a prototype, is reused for every execution in the loop.
    CommandEPOSN cmd = (CommandEPOSN) prototype.getInstance();
    while (true) {
      if (io.execute(cmd)) {
        System.out.println("time: " + cmd.getTime());
        System.out.println("northing: " + cmd.getNorthing());
        System.out.println("easting: " + cmd.getEasting());
      } else {
        System.out.println("command is not valid");
      }
    }
  }

  private void startRawTest() throws IOException {
    // The reader thread and the reset thread both touch count, so each access locks miniThread.
    MiniThread miniThread = MiniThread.createInstance("/dev/ttyUSB0");
    Thread t1 = new Thread(miniThread, "Honey Test Thread #1");
    t1.start();

    // resets the byte counter on every key press
    Thread t3 = new Thread(new Runnable() {

      @Override
      public void run() {

        try {
          while (true) {
            System.in.read();
            synchronized (miniThread) {
              miniThread.count = 0;
            }
            System.out.println("set count=0");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    }, "Honey Test Thread #3");

    t3.start();
  }

  /**
   * Extends HoneywellIO to read its inherited input stream byte by byte.
   */
  public static class MiniThread extends HoneywellIO implements Runnable {
    String port = "";
    public int count = 0;

    public static MiniThread createInstance(String p) {
      MiniThread th = new MiniThread();
      th.port = p;
      return th;
    }

    @Override
    public void run() {
      try {
        openPort(port);
        log.trace("start reading bytes from " + port);
        while (true) {
          // A -1 end of stream ends the loop and the thread.
          int in = is.read();
          if (in == -1) {
            log.trace("end of stream on " + port);
            break;
          }
          // Same lock as the reset thread in startRawTest, so count is never reset halfway through
          // an increment.
          synchronized (this) {
            log.trace(port + ": read byte #" + count + " value= (" + in + ")" + (char) in);
            count++;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
  }

}
