/*
 * Reads the serial number by sending the single byte 0xF1 and expecting a 5-byte reply, whose
 * bytes 1 and 2 are read as an unsigned short.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class GetSerialNr extends MicroStrainCommand {

	public int serialNr;
	
	
	@Override
	public GetSerialNr getInstance() {
		return new GetSerialNr();
	}

	@Override
	public double getTime() {
		throw new RuntimeException("GetSerialNr command cannot return time value");
	}

	@Override
  public void execute(OutputStream os, InputStream is) {
    // Marked invalid first, so a failed exchange (null input) leaves it invalid and serialNr
    // unchanged.
    this.setValid(false);
    int[] input = execute(os, is, new int[] {COMMAND}, RESULT_BYTES, true);
    if (input != null) {
      this.serialNr = ConversionUtil.readUnsignedShort(input, 1);
      this.setValid(true);
    }
  }

  public static final int COMMAND = 0xF1;

  public static final int RESULT_BYTES = 5;
}
