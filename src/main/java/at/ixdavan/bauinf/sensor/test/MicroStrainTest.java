/*
 * Manual test for a MicroStrain sensor. It logs the serial ports found and opens /dev/ttyUSB0. It
 * reads the serial number, then the four time-tick EEPROM values, logs each one and exits. All
 * commands run one after another on the same open port.
 */
package at.ixdavan.bauinf.sensor.test;

import at.ixdavan.bauinf.sensor.SerialSensorIO;
import at.ixdavan.bauinf.sensor.microstrain.GetSerialNr;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainIO;
import at.ixdavan.bauinf.sensor.microstrain.ReadEEPROMvalueChecked;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MicroStrainTest {
  private static final Logger log = Logger.getLogger(MicroStrainTest.class);

  public static void main(String[] args) throws IOException {
    PropertyConfigurator.configure(ConfigReader.getProperties(Prefs.getLoggingConfigFile()));

    List<String> portList = SerialSensorIO.getSerialPorts();
    Iterator<String> it = portList.iterator();    
    while (it.hasNext()) {
      log.debug(it.next());
    }
    
    // Typed as SerialSensorIO, so only openPort, execute and close from that type are used here.
    SerialSensorIO sIO = new MicroStrainIO();
    sIO.openPort("/dev/ttyUSB0");

    GetSerialNr cmd = new GetSerialNr();
    // Only this command's result is checked; the EEPROM reads below log value without checking
    // execute.
    if (sIO.execute(cmd)) {
      log.debug("read serial number: " + cmd.serialNr);
    } else {
      log.debug("command not executed successfully");
    }
    
    // After a failed read, value keeps its initial 0 and is logged as if read.
    ReadEEPROMvalueChecked readCmd = new ReadEEPROMvalueChecked(ReadEEPROMvalueChecked.TIME_TICK_ADDR_1);
    sIO.execute(readCmd);
    log.debug("read EEPROM value at address #" + readCmd.ADDR_TO_READ + ": " + readCmd.value);
    
    ReadEEPROMvalueChecked readCmd1 = new ReadEEPROMvalueChecked(ReadEEPROMvalueChecked.TIME_TICK_ADDR_2);
    sIO.execute(readCmd1);
    log.debug("read EEPROM value at address #" + readCmd1.ADDR_TO_READ + ": " + readCmd1.value);
    
    ReadEEPROMvalueChecked readCmd2 = new ReadEEPROMvalueChecked(ReadEEPROMvalueChecked.TIME_TICK_ADDR_3);
    sIO.execute(readCmd2);
    log.debug("read EEPROM value at address #" + readCmd2.ADDR_TO_READ + ": " + readCmd2.value);
    
    ReadEEPROMvalueChecked readCmd3 = new ReadEEPROMvalueChecked(ReadEEPROMvalueChecked.TIME_TICK_ADDR_4);
    sIO.execute(readCmd3);
    log.debug("read EEPROM value at address #" + readCmd3.ADDR_TO_READ + ": " + readCmd3.value);

    // The port is closed before exiting with status 0, which is returned even when commands
    // failed.
    sIO.close();
    System.exit(0);
  }
}
