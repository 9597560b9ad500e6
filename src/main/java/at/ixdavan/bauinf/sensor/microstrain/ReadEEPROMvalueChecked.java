/*
 * Wraps an EEPROM read on the MicroStrain sensor as a command object. The constructor fixes the
 * address, and execute sends a three-element request to the base class. When a reply comes back,
 * execute decodes the value from it and marks the command valid. getInstance builds a fresh
 * command for the same address, and getTime always throws.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ReadEEPROMvalueChecked extends MicroStrainCommand {
  public static final int COMMAND = 0x28;

  /**
   * Address constants a caller may pass to the constructor; MicroStrainTest reads the four
   * time-tick ones.
   */
  public static final int GYRO_GAIN_SCALE_ADDR  = 0x82;
  public static final int ACCEL_GAIN_SCALE_ADDR = 0xE6;
  public static final int MAG_GAIN_SCALE_ADDR   = 0xE8;
  public static final int TIME_TICK_ADDR_1      = 0xEE; 
  public static final int TIME_TICK_ADDR_2      = 0xF0;
  public static final int TIME_TICK_ADDR_3      = 0xF2;
  public static final int TIME_TICK_ADDR_4      = 0xF6;

  public static final int RESULT_BYTES = 7;

  public final int ADDR_TO_READ;
  public int value;

  public ReadEEPROMvalueChecked(int addrToRead) {
    ADDR_TO_READ = addrToRead;
  }

  @Override
  public void execute(OutputStream os, InputStream is) {
    // Cleared first, so a null reply leaves the command invalid and value untouched.
    setValid(false);

    // The request is the command, a zero element, then the address as given.
    int returnVal[] = execute(os, is, new int[] { COMMAND, 0x00, ADDR_TO_READ }, RESULT_BYTES, true);
    if (returnVal != null) {
      // [0] is command echo
      value = ConversionUtil.readUnsignedShort(returnVal, 1);
      setValid(true);
    }
  }

  @Override
  public Command getInstance() {
    return new ReadEEPROMvalueChecked(ADDR_TO_READ);
  }

  @Override
  public double getTime() {
    throw new RuntimeException("ReadEEPROMvalueChecked command cannot return time value");
  }

}
