/*
 * Part of the sensor device stand-ins (stubs/java/standin/sensors): no real serial device is here.
 * A pseudo-terminal pair made by socat (Debian package socat): the program opens portName (e.g.
 * /dev/ttyUSB0), the stand-in reads and writes the other end.
 */
package standin.sensors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SerialLink {

	final InputStream in;
	final OutputStream out;
	private final Process socat;

	SerialLink(String portName) throws IOException {
		File device = new File(System.getProperty("java.io.tmpdir"),
				"standin-" + new File(portName).getName());
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portName,
				"pty,raw,echo=0,link=" + device).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		for (int i = 0; i < 50 && !(new File(portName).exists() && device.exists()); i++) {
			sleep(100);
		}
		if (!device.exists()) {
			throw new IOException("socat did not make " + portName);
		}
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
		System.out.println("serial port " + portName + " ready (device end " + device + ")");
	}

	/** Sleeps until the given seconds have passed since start (a System.nanoTime value). */
	static void sleepUntil(long start, double seconds) {
		long wait = start + (long) (seconds * 1e9) - System.nanoTime();
		if (wait > 0) {
			sleep(wait / 1000000);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
