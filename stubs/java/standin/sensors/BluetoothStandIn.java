/*
 * Stand-in for the Bluetooth sensor devices (no Bluetooth adapter or device is here): a GT750 GPS
 * receiver and a MemSense wireless IMU, as devices of the BlueCove emulator stack
 * (net.sf.bluecove:bluecove-emu). Each device carries the friendly name given and a serial port
 * service (UUID 0x1101), and streams to whoever connects:
 *   gps       NMEA sentences (CR LF, checksum after '*'), a burst each second starting at $GPGGA,
 *             from a file of NMEA lines (the program's GT750 sample files too: GSV parts joined
 *             with '/')
 *   memsense  frames FF FF FF FF LEN ... CHECKSUM (LEN counts the whole frame, checksum = sum of
 *             all bytes before it, 16-bit big-endian values: sample counter at 7 (1/32768 s),
 *             gyro xyz at 13, acc xyz at 19, magnetic field xyz at 25, temperature at 31) at
 *             100 Hz, from a sample file of the program (11 columns: time s, acc xyz, gyro xyz,
 *             magnetic field xyz, temperature)
 * This JVM runs the emulator's server (RMI port 8090, or -Dbluecove.emu.rmiRegistryPort, on the
 * loopback address); the program joins it with -Dbluecove.stack=emulator. Like a real device, each
 * device offers one serial port service; the program finds its channel by a service search.
 *
 * Usage: BluetoothStandIn KIND NAME SAMPLE_FILE [KIND NAME SAMPLE_FILE ...]
 *   e.g. BluetoothStandIn gps "GT750 GPS" examples/samples/gt750gps-walk.txt
 */
package standin.sensors;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

public final class BluetoothStandIn {

	/** A source of the bytes a device sends to one connection. */
	interface Device {
		void stream(OutputStream out) throws IOException;
	}

	/** NMEA sentence with its checksum (XOR of the characters between '$' and '*'). */
	public static String nmea(String sentence) {
		int star = sentence.indexOf('*');
		String body = star < 0 ? sentence : sentence.substring(0, star);
		int sum = 0;
		for (int i = 1; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return String.format("%s*%02X\r\n", body, sum);
	}

	static Device gps(String file) throws IOException {
		final List<String> sentences = new ArrayList<String>();
		for (String line : SampleRows.lines(file)) {
			for (String part : line.split("/(?=\\$)")) {
				if (part.startsWith("$")) {
					sentences.add(part);
				}
			}
		}
		if (sentences.isEmpty()) {
			throw new IOException("no NMEA sentences in " + file);
		}
		return out -> {
			long next = System.currentTimeMillis();
			for (int i = 0;; i = (i + 1) % sentences.size()) {
				String sentence = sentences.get(i);
				if (sentence.startsWith("$GPGGA")) {
					SerialLink.sleep(Math.max(0, next - System.currentTimeMillis()));
					next += 1000;
				}
				out.write(nmea(sentence).getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		};
	}

	/** The MemSense frame for a sample row (time s, acc, gyro, magnetic field, temperature). */
	public static byte[] memsenseFrame(double[] row, int counter) {
		byte[] frame = new byte[34];
		for (int i = 0; i < 4; i++) {
			frame[i] = (byte) 0xFF;
		}
		frame[4] = (byte) frame.length;
		putShort(frame, 7, counter);
		for (int i = 0; i < 3; i++) {
			putShort(frame, 19 + 2 * i, raw(row[1 + i] / 0.0022453128));
			putShort(frame, 13 + 2 * i, raw(row[4 + i] / 0.027465));
			putShort(frame, 25 + 2 * i, raw(row[7 + i] / 8.6975e-5));
		}
		putShort(frame, 31, raw((row[10] - 25.0) / 1.8165e-5));
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xFF;
		}
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	private static int raw(double value) {
		return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
	}

	private static void putShort(byte[] bytes, int at, int value) {
		bytes[at] = (byte) (value >> 8);
		bytes[at + 1] = (byte) value;
	}

	static Device memsense(String file) throws IOException {
		final List<double[]> rows = SampleRows.rows(file, 11);
		return out -> {
			long start = System.nanoTime();
			for (long n = 0;; n++) {
				double elapsed = n / 100.0;
				SerialLink.sleepUntil(start, elapsed);
				out.write(memsenseFrame(SampleRows.at(rows, elapsed), (int) Math.round(elapsed * 32768) & 0xFFFF));
				out.flush();
			}
		};
	}

	/** Serves the device on one channel: accepts connections, each streamed by a thread of its own. */
	private static void serve(final StreamConnectionNotifier service, final Device device, final String name,
			final Object stack) {
		Thread thread = new Thread(() -> {
			BlueCoveImpl.setThreadBluetoothStackID(stack);
			while (true) {
				final StreamConnection conn;
				try {
					conn = service.acceptAndOpen();
				} catch (IOException | RuntimeException e) {
					// the emulator's stack is shut down
					return;
				}
				System.out.println(name + ": connected");
				Thread stream = new Thread(() -> {
					BlueCoveImpl.setThreadBluetoothStackID(stack);
					try {
						device.stream(conn.openOutputStream());
					} catch (IOException | RuntimeException e) {
						System.out.println(name + ": connection closed (" + e.getMessage() + ")");
					}
					try {
						conn.close();
					} catch (IOException e) {
						// already closed by the other side
					}
				}, name + " connection");
				stream.setDaemon(true);
				stream.start();
			}
		}, name);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || args.length % 3 != 0) {
			System.err.println("usage: BluetoothStandIn gps|memsense NAME SAMPLE_FILE ...");
			System.exit(2);
		}
		start(args);
	}

	/** Starts the emulator's server and the devices (KIND NAME SAMPLE_FILE ...) in this JVM. */
	public static void start(String... args) throws Exception {
		final int count = args.length / 3;
		System.setProperty("bluecove.stack", "emulator");
		if (System.getProperty("bluecove.emu.rmiRegistry") == null) {
			System.setProperty("bluecove.emu.rmiRegistry", "true");
		}
		// the emulator's server is reached on this machine only: it listens on the loopback address
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		}
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}

				@Override
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}
			});
		}
		// the emulator's server takes device names from this file, by device address
		File names = File.createTempFile("standin-bluetooth", ".properties");
		names.deleteOnExit();
		try (Writer w = new FileWriter(names)) {
			w.write("deviceInquiryDuration=2\n");
			for (int i = 0; i < count; i++) {
				w.write(address(i) + ".deviceName=" + args[3 * i + 1].replace("\\", "\\\\") + "\n");
			}
		}
		System.setProperty("bluecove.emulator.properties", names.getPath());
		// the emulator (bluecove-emu 2.1.0) forgets all links of a device when the device opens a
		// link to another port (Device.getConnectionBuffer clears its link table when none matches):
		// the program's first sensor link would end when it opens the second. Here each device's
		// link table drops a link only when that link closes.
		Field devices = Class.forName("com.intel.bluetooth.emu.DeviceManagerServiceImpl")
				.getDeclaredField("devices");
		devices.setAccessible(true);
		devices.set(null, new Hashtable<Long, Object>() {
			@Override
			public synchronized Object put(Long address, Object device) {
				try {
					Field links = device.getClass().getDeclaredField("connections");
					links.setAccessible(true);
					links.set(device, new Hashtable<Long, Object>() {
						@Override
						public synchronized void clear() {
						}
					});
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return super.put(address, device);
			}
		});

		for (int i = 0; i < count; i++) {
			final String kind = args[3 * i];
			final String name = args[3 * i + 1];
			final Device device = kind.equals("gps") ? gps(args[3 * i + 2])
					: kind.equals("memsense") ? memsense(args[3 * i + 2]) : null;
			if (device == null) {
				throw new IllegalArgumentException("unknown device kind " + kind);
			}
			final String address = address(i);
			Thread start = new Thread(() -> {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
					LocalDevice local = LocalDevice.getLocalDevice();
					local.setDiscoverable(DiscoveryAgent.GIAC);
					StreamConnectionNotifier service = (StreamConnectionNotifier) Connector
							.open("btspp://localhost:" + new UUID(0x1101) + ";name=" + kind);
					System.out.println(name + " (" + local.getFriendlyName() + ", " + address + "): "
							+ local.getRecord(service).getConnectionURL(0, false));
					serve(service, device, name, BlueCoveImpl.getThreadBluetoothStackID());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}, name + " setup");
			start.start();
			start.join();
		}
	}

	private static String address(int index) {
		return String.format("0B100000%04X", index + 1);
	}
}
