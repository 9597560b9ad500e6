package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.sensor.gt750gps.GGAElement;
import at.ixdavan.bauinf.sensor.gt750gps.GSAElement;
import at.ixdavan.bauinf.sensor.gt750gps.GT750Initializer;
import at.ixdavan.bauinf.sensor.gt750gps.NMEACommand;
import at.ixdavan.bauinf.sensor.memsense.MemSensInitializer;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.intel.bluetooth.BlueCoveImpl;

import standin.sensors.BluetoothStandIn;

/**
 * The Bluetooth sensors (GT750 GPS, MemSense wireless IMU) found by friendly name and read by
 * the project's initializers over the BlueCove emulator stack, from the device stand-ins.
 */
public class BluetoothSensorLinksTest {

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	@BeforeClass
	public static void startDevices() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(free.getLocalPort()));
		}
		// a walk east at 1 m/s (0.0008 minutes of longitude are about 1 m here), and an IMU at rest
		File fixes = TMP.newFile("gps.txt");
		try (PrintWriter out = new PrintWriter(fixes)) {
			for (int i = 0; i < 6; i++) {
				out.printf(Locale.ROOT, "$GPGGA,1200%02d.00,4704.0000,N,%010.4f,E,1,08,0.9,350.0,M,46.9,M,,0000%n", i,
						1526.0 + i * 0.0008);
			}
		}
		File imu = TMP.newFile("imu.txt");
		Files.write(imu.toPath(), "0\t0\t0\t9.81\t0\t0\t0\t0.2\t0\t-0.4\t25\n".getBytes(StandardCharsets.US_ASCII));
		BluetoothStandIn.start("gps", "GT750 GPS", fixes.getPath(), "memsense", "MemSense IMU", imu.getPath());
		// the devices have stacks of their own threads; this side of the link is the program's
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// the menu asks for the device among the ones an inquiry finds
		List<String> devices = BTSensorIO.getDevices();
		assertTrue(devices.toString(), devices.contains("GT750 GPS") && devices.contains("MemSense IMU"));
	}

	@Test
	public void gpsStartAndRestartGivePositionsFromTheFixesAlsoBesideTheImu() throws Exception {
		final List<RawPosition> positions = Collections.synchronizedList(new ArrayList<RawPosition>());
		CompCtrl.getInstance().setMapping(LocalToWorldMapping.IDENTITY);
		CompCtrl.setRawPosConsumer(positions::add);
		GT750Initializer gps = new GT750Initializer("GT750 GPS");
		assertTrue(gps.initializationSuccessful());
		PositionProducer transformation = new PositionProducerManager().startNMEAgps(gps.getAgent());
		try {
			for (int i = 0; i < 80 && positions.size() < 3; i++) {
				Thread.sleep(100);
			}
			assertTrue("positions: " + positions.size(), positions.size() >= 3);
			// the first fix is the origin, the walk goes east at about 1 m/s
			assertEquals(0, positions.get(0).x, 0.01);
			assertTrue(positions.get(2).dist2D(positions.get(0)) > 0.5);
		} finally {
			gps.getAgent().stop();
			// the stopped agent still hands on its next sentence; its position is not wanted
			transformation.stop();
		}

		// started again after Stop Sensor, it reads the new connection; the stopped agent closes
		// the old one after its next sentence (the device sends a burst a second)
		Thread.sleep(1500);
		positions.clear();
		gps = new GT750Initializer("GT750 GPS");
		assertTrue(gps.initializationSuccessful());
		transformation = new PositionProducerManager().startNMEAgps(gps.getAgent());
		MemSensInitializer imu = null;
		try {
			for (int i = 0; i < 40 && positions.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertFalse(positions.isEmpty());

			// the IMU's link, opened beside it, delivers and leaves the GPS link reading
			imu = new MemSensInitializer("MemSense IMU");
			assertTrue(imu.initializationSuccessful());
			assertNotNull(imu.getAgent().getConsumerChannel().poll(10, TimeUnit.SECONDS));
			positions.clear();
			for (int i = 0; i < 60 && positions.size() < 3; i++) {
				Thread.sleep(100);
			}
			assertTrue("positions: " + positions.size(), positions.size() >= 3);
		} finally {
			gps.getAgent().stop();
			transformation.stop();
			if (imu != null && imu.initializationSuccessful()) {
				imu.getAgent().stop();
			}
		}
	}

	@Test
	public void memSenseStartDeliversTheImuValues() throws Exception {
		MemSensInitializer imu = new MemSensInitializer("MemSense IMU");
		assertTrue(imu.initializationSuccessful());
		BlockingQueue<Command[]> raw = imu.getAgent().getConsumerChannel();
		try {
			Command[] chunk = raw.poll(10, TimeUnit.SECONDS);
			assertNotNull(chunk);
			MemSenseWirelessIMUCmd sample = (MemSenseWirelessIMUCmd) chunk[0];
			assertEquals(9.81, sample.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCZ.getDataArrIdx()], 0.01);
			assertEquals(0.2, sample.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNX.getDataArrIdx()], 0.001);
			assertEquals(25, sample.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.TEMP.getDataArrIdx()], 0.001);
		} finally {
			imu.getAgent().stop();
		}
	}

	@Test
	public void gpsSentencesWithoutStationIdOrFixAreRead() {
		// no differential station, and no fix yet: the field before the checksum is empty
		String lines = "$GPGGA,120000.00,4704.0000,N,01526.0000,E,1,08,0.9,350.0,M,46.9,M,,*47\n"
				+ "$GPGSA,A,1,,,,,,,,,,,,,,,*1E\n";
		ByteArrayInputStream in = new ByteArrayInputStream(lines.getBytes(StandardCharsets.US_ASCII));
		NMEACommand gga = new NMEACommand();
		gga.execute(null, in);
		assertEquals(4704.0, ((GGAElement) gga.getDataElement()).LATITUDE, 0);
		NMEACommand gsa = new NMEACommand();
		gsa.execute(null, in);
		assertTrue(gsa.getDataElement() instanceof GSAElement);
	}

	@Test
	public void unknownDeviceNameStartsNothing() {
		assertFalse(new MemSensInitializer("no such device").initializationSuccessful());
	}

	@Test
	public void memSenseFrameNeedsItsChecksum() {
		double[] row = { 0, 1, 2, 3, 4, 5, 6, 0.1, 0.2, 0.3, 25.5 };
		byte[] good = BluetoothStandIn.memsenseFrame(row, 1234);
		byte[] bad = good.clone();
		bad[20] ^= 1;
		byte[] stream = new byte[3 + bad.length + good.length];
		stream[0] = (byte) 0xFF;
		System.arraycopy(bad, 0, stream, 3, bad.length);
		System.arraycopy(good, 0, stream, 3 + bad.length, good.length);
		ByteArrayInputStream in = new ByteArrayInputStream(stream);

		MemSenseWirelessIMUCmd cmd = new MemSenseWirelessIMUCmd();
		cmd.execute(null, in);
		assertFalse(cmd.isValid());
		cmd.execute(null, in);
		assertTrue(cmd.isValid());
		assertEquals(1234, cmd.getTime(), 0);
		assertEquals(2, cmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCY.getDataArrIdx()], 0.0023);
		assertEquals(25.5, cmd.data[MemSenseWirelessIMUCmd.MEMSENSE_DATA.TEMP.getDataArrIdx()], 0.0001);
	}
}
