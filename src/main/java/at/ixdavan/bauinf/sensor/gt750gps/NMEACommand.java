/*
 * Reads NMEA sentences line by line from the input stream and turns each into an element object
 * chosen by the sentence tag. Empty fields are rewritten to "NaN" before parsing. For multi-line
 * groups, more lines are read while the element asks for them. Success stores the element, a
 * wall-clock timestamp and the valid flag; an unknown tag only clears the valid flag.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import javax.activation.UnsupportedDataTypeException;

public class NMEACommand extends Command {

	/**
	 * Static and created from the stream passed in. Every instance, including those from
	 * getInstance, shares it until another stream (a new connection) is passed.
	 */
	private static Scanner reader = null;
	/**
	 * The stream the shared Scanner was built on; readLine compares against it by identity.
	 */
	private static InputStream readerStream = null;

	private NMEAElement elem = null;
	/**
	 * Milliseconds since the epoch, taken at the end of the last successful execute; 0 before
	 * that.
	 */
	private double timestamp = 0;

	// used for creating a new instance
	@Override
	public Command getInstance() {
		return new NMEACommand();
	}

	@Override
	public double getTime() {
		return timestamp;
	}

	@Override
	public void execute(OutputStream os, InputStream is) {
		// Blocks until a full line arrives; Scanner.nextLine throws if the stream ends first.
		// Java's split drops trailing empty fields.
		String[] input = readLine(is).split(",");
		int count = 0;

		while (count < input.length) {
			if (input[count].equals(""))
				input[count] = "NaN";
			count++;
		}
		try {
			elem = parseLine(input);
		} catch (UnsupportedDataTypeException e) {
			System.out.println("GPS Dataformat unknown or malformed input packet");
			this.setValid(false);
			return;

		}
		// Only a GSV group can return true here; every other element ends after its first line.
		while (elem.needsMoreInfo()) {
			input = readLine(is).split(",");
			count = 0;
			while (count < input.length) {
				if (input[count].equals(""))
					input[count] = "NaN";
				count++;
			}
			elem.addNewPacket(input);
		}
		timestamp = System.currentTimeMillis();
		this.setValid(true);
	}

	public void setData(NMEAElement elem) {
		this.elem = elem;
		this.setValid(this.elem != null);
	}

	public NMEAElement getDataElement() {
		return elem;
	}

	/**
	 * The tag must match exactly, so "$GPGGA" is accepted while other prefixes such as "$GNGGA"
	 * throw.
	 */
	public static NMEAElement parseLine(String[] input) throws UnsupportedDataTypeException {
		final String type = input[0];

		NMEAElement element;
		if (type.equals("$GPGGA"))
			element = new GGAElement(input);
		else if (type.equals("$GPGSA"))
			element = new GSAElement(input);
		else if (type.equals("$GPGSV"))
			element = new GSVElement(input);
		else if (type.equals("$GPGLL"))
			element = new GLLElement(input);
		else if (type.equals("$GPRMC"))
			element = new RMCElement(input);
		else if (type.equals("$GPVTG"))
			element = new VTGElement(input);
		else {
			throw new UnsupportedDataTypeException();

		}
		return element;
	}

	private static String readLine(InputStream is) {
		// The Scanner is reused while the stream stays the same, because it buffers text past the
		// current line and a new Scanner would lose that text.
		if (reader == null || readerStream != is) {
			reader = new Scanner(is);
			readerStream = is;
		}
		return reader.nextLine();
	}
}
