/*
 * Opens a serial port through gnu.io using the baud rate, data bits, stop bits and parity from the
 * subclass's getPortConfig map. It then runs Commands over the port's input and output streams.
 * openPort must succeed before isContinuous or execute, since both use the streams it sets. close
 * releases the streams and the port, and it runs both when opening fails and in finalize.
 */
package at.ixdavan.bauinf.sensor;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents a serial sensor I/O
 */
public abstract class SerialSensorIO implements SensorIO {

	private static final Logger log = Logger.getLogger(SerialSensorIO.class);
	private static final int TEST_CONTINUOUS_READ_BYTES = 100;
	
	public final static String BAUDRATE = "BAUDRATE";
	public final static String PARITY = "PARITY";
	public final static String STOP_BITS = "STOP_BITS";
	public final static String DATA_BITS = "DATA_BITS";
	
	private SerialPort openPort = null;
	protected InputStream is = null;
	protected OutputStream os = null;

	public abstract Map<String, Integer> getPortConfig();
	
	public static final List<String> getSerialPorts() {
		Enumeration<CommPortIdentifier> identifiers = CommPortIdentifier
				.getPortIdentifiers();

		List<String> list = new ArrayList<String>();
		while (identifiers.hasMoreElements()) {
			CommPortIdentifier id = identifiers.nextElement();
			// Only serial ports are listed; other port types that gnu.io reports are skipped.
			if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				list.add(id.getName());
			}
		}
		return list;
	}
	
	public void openPort(String portName) throws IOException {
		log.trace("enter openPort");
		try{
			Map<String,Integer> config = getPortConfig();
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
	
			// The port is claimed under the owner name "SensorData", waiting at most 10 ms if
			// another owner holds it.
			openPort = (SerialPort) portIdentifier.open("SensorData", 10);
			// The map values are unboxed, so a missing key throws NullPointerException, which the
			// catch below turns into an IOException.
			openPort.setSerialPortParams(config.get(BAUDRATE),
			config.get(DATA_BITS), config.get(STOP_BITS),
			config.get(PARITY));
			is = openPort.getInputStream();
			os = openPort.getOutputStream();
			
			log.info("successfully opened " + portName + " port");
		} catch (Exception e) {
			// Releases whatever was opened before the failure, so a later attempt can open the
			// port again.
			close();
			log.trace("leave openPort(..) by throwing exception");
			throw new IOException("opening port ("+ portName+ ") failed" , e);
		}
		log.trace("leave openPort");
	}
	
	/**
	 * Checks whether the given stream is continuous, e.g. it would not
	 * end in a jam even though more samples than TEST_CONTINOUS_READ_BYTES
	 * are requested.
	 * @param waitForDataMS time to wait for initial data
	 * @return true iff reading the specified amount of bytes was possible
	 * @throws IOException in case of I/O problems
	 */
	public boolean isContinuous(long waitForDataMS) throws IOException {
		int count = 0;
		int read = 0;
		try {
			Thread.sleep(waitForDataMS);
		} catch (InterruptedException e) {
			// allow this and test anyway
			log.debug("interruption occured");
		}
		
		// Makes 100 back-to-back polls without waiting, and reads a byte only when one is
		// available. The result is true only if every poll found data. For example, 60 buffered
		// bytes with no new arrivals gives read 60 and returns false.
		while (count < TEST_CONTINUOUS_READ_BYTES) {
			count++;
			if (is.available() > 0) {
				is.read();
				read++;
			}
		}
		
		return count == read;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean execute(Command cmd) {
		cmd.execute(os, is);
		
		// The command itself writes to os and reads from is; its own validity flag becomes the
		// result.
		return cmd.isValid();
	}

	@Override
	public void close() {
		// Each resource is closed in its own try, so a failure closing one still lets the others
		// close. A reference is nulled only after a successful close.
		if (is != null) {
			try {
				is.close();
				is = null;
			} catch (Exception e) {
				log.error(e);
			}
		}

		if (os != null) {
			try {				
				os.close();
				os = null;
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		if (openPort != null) {
			try {
				openPort.close();
				openPort = null;
			} catch (Exception e) {
				log.error(e);
			}
		}
	}
	
	@Override
	protected void finalize() {
		close();
	}
	
}
