/*
 * Writes one value to an EEPROM address on the MicroStrain sensor and checks the write by
 * comparing the value in the reply with the one sent. execute builds the seven-element request and
 * hands it to the base class. It sets the command valid only on a non-null reply whose decoded
 * value equals VALUE_TO_WRITE. getInstance repeats the same address and value, and getTime always
 * throws.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class WriteEEPROMvalueChecked extends MicroStrainCommand {
  public static final int COMMAND = 0x29;

  public static final int RESULT_BYTES = 7;

  public final int ADDR_TO_WRITE;
  public final int VALUE_TO_WRITE;

  public WriteEEPROMvalueChecked(int addrToWrite, int valueToWrite) {
    ADDR_TO_WRITE    = addrToWrite;
    VALUE_TO_WRITE   = valueToWrite;
  }

  @Override
  public void execute(OutputStream os, InputStream is) {
    // Starts invalid, so a null reply leaves the command invalid.
    setValid(false);
    // Seven-element request: command, then 0x71, then address after a zero element, then value as high and low byte,
    // closed by 0xAA.
    int[] cmd_bytes = new int[] {
        COMMAND, 0x71,
        0x00,
        ADDR_TO_WRITE,
        (VALUE_TO_WRITE >> 8) & 0xFF,
        VALUE_TO_WRITE & 0xFF,
        0xAA
    };
    int returnVal[] = execute(os, is, cmd_bytes, RESULT_BYTES, true);
    // Validity is the equality of the value sent with the value decoded from index 1 of the reply.
    if(returnVal != null) {
      // returnVal[0] is command echo
       setValid(VALUE_TO_WRITE == ConversionUtil.readUnsignedShort(returnVal, 1));
    }
  }

  @Override
  public Command getInstance() {
    return new WriteEEPROMvalueChecked(ADDR_TO_WRITE, VALUE_TO_WRITE);
  }

  @Override
  public double getTime() {
    throw new RuntimeException("WriteEEPROMvalueChecked command cannot return time value");
  }

}
