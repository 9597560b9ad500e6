package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.sensor.honeywell.CommandEPOSN;
import at.ixdavan.bauinf.sensor.honeywell.HoneywellIO;
import at.ixdavan.bauinf.sensor.microstrain.Calibration;
import at.ixdavan.bauinf.sensor.microstrain.GetGStabilizedQuatsAndVects;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainCommand;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainIO;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainStrategy;
import at.ixdavan.bauinf.sensor.microstrain.ReadEEPROMvalueChecked;
import at.ixdavan.bauinf.sensor.microstrain.SetContinuousMode;
import at.ixdavan.bauinf.sensor.microstrain.WriteEEPROMvalueChecked;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.XsensIO;
import at.ixdavan.bauinf.sensor.xsens.XsensStrategy;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import standin.sensors.Drm4000StandIn;
import standin.sensors.MicroStrainStandIn;
import standin.sensors.XsensStandIn;

/**
 * The serial sensors (Xsens, MicroStrain, DRM4000) read by the project's IO, commands and agents
 * from the device stand-ins over pipes, in place of the serial port.
 */
public class SerialSensorLinksTest {

	private static final String XSENS_CONFIG = "SampleCount,AccGyroMag,Quaternion";

	/**
	 * Filled by the transformation's thread and polled by the test thread, hence synchronized.
	 */
	private final List<RawPosition> positions = Collections.synchronizedList(new ArrayList<RawPosition>());
	private AbstractSensorAgent agent;
	private PositionProducer transformation;
	/**
	 * One permit is released per getConsumerChannel call; startWhenListened waits for as many
	 * permits as there are consumers.
	 */
	private final Semaphore channelsTaken = new Semaphore(0);

	@After
	public void stopAgent() {
		// Stopping ends the agent's reading thread, which would otherwise stay blocked on its
		// quiet pipe after the test.
		if (agent != null) {
			agent.stop();
		}
		// its positions would otherwise go on to the raw position consumer of later tests
		if (transformation != null) {
			transformation.stop();
		}
	}

	/** Pipe whose reading end blocks once the written bytes are read, as a quiet port does. */
	private static InputStream port(byte[]... messages) throws IOException {
		PipedOutputStream device = new PipedOutputStream();
		// The 1 MiB buffer lets the test thread write every message before any reader exists; a
		// smaller buffer could fill and block that write forever.
		PipedInputStream in = new PipedInputStream(device, 1 << 20);
		for (byte[] message : messages) {
			device.write(message);
		}
		return in;
	}

	private Command[] next(AbstractSensorAgent agent, BlockingQueue<Command[]> channel) throws InterruptedException {
		// A 5 s timeout turns a silent agent into a test failure that names the agent, instead of
		// a hang.
		Command[] chunk = channel.poll(5, TimeUnit.SECONDS);
		assertNotNull("no data from " + agent.getId(), chunk);
		return chunk;
	}

	private static List<double[]> rows(String file, int columns) throws IOException {
		List<double[]> rows = new ArrayList<double[]>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			// Lines starting with # are headers; every other line must split into exactly the
			// given number of tab-separated values.
			if (!line.startsWith("#")) {
				double[] row = Arrays.stream(line.split("\t")).mapToDouble(Double::parseDouble).toArray();
				assertEquals(columns, row.length);
				rows.add(row);
			}
		}
		return rows;
	}

	/** A continuous agent as the initializers make it, that counts the channels taken from it. */
	private ContinuousAgent continuousAgent(SensorIO io, SensorType type, Command cmd,
			ImmediateProcessingStrategy strategy, int chunkSize) {
		// The subclass only counts the calls and otherwise returns the channel that
		// ContinuousAgent hands out.
		return new ContinuousAgent(io, new SensorId(type, "/dev/ttyUSB0"), cmd, strategy, chunkSize) {
			@Override
			public BlockingQueue<Command[]> getConsumerChannel() {
				BlockingQueue<Command[]> channel = super.getConsumerChannel();
				channelsTaken.release();
				return channel;
			}
		};
	}

	/** Starts the agent once its channels are taken, the transformation's from its own thread. */
	private void startWhenListened(int channels) throws InterruptedException {
		// If the permits do not all arrive within 5 s, the test fails. Otherwise the agent thread
		// starts only after every consumer holds its channel, so its first chunks have somewhere
		// to go.
		assertTrue("channels taken", channelsTaken.tryAcquire(channels, 5, TimeUnit.SECONDS));
		SensorManager.startSensorThread(agent);
	}

	private void waitForPositions(int count) throws InterruptedException {
		// Waits at most 100 × 100 ms = 10 s and returns early once enough positions are in; the
		// callers assert the count afterwards.
		for (int i = 0; i < 100 && positions.size() < count; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void xsensStartSensorGivesPositions() throws Exception {
		List<double[]> walk = rows("examples/samples/xsens-walk.txt", 14);
		XsensStandIn device = new XsensStandIn(XSENS_CONFIG);
		byte[][] frames = new byte[walk.size()][];
		for (int i = 0; i < frames.length; i++) {
			// The second argument becomes the sample counter in data[0], so frame i carries
			// counter i.
			frames[i] = device.message(walk.get(i), i);
		}
		XsensIO io = new XsensIO();
		io.is = port(frames);
		DataConfig config = new DataConfig(DataConfig.getClassElementsFromConfig(XSENS_CONFIG));
		// as XsensInitializer and SensorPackageProxy join them
		agent = continuousAgent(io, SensorType.XSENS, new MTData(config), new XsensStrategy(), SensorManager.IMU_CHUNK_SIZE);
		BlockingQueue<Command[]> raw = agent.getConsumerChannel();
		CompCtrl.setRawPosConsumer(positions::add);
		// The transformation takes its channel from its own thread, which is why startWhenListened
		// counts permits instead of relying on call order.
		transformation = new PositionProducerManager().startXsens(agent, null);
		// Two channels: the raw one taken above, and the transformation's.
		startWhenListened(2);

		MTData first = (MTData) next(agent, raw)[0];
		// the first samples are dropped, then the values come as the device sent them
		double[] sent = walk.get(XsensStrategy.DISCARDED_SAMPLES);
		// Column 0 is skipped because the decoded data[0] holds the counter passed to message, not
		// the file's first value.
		for (int i = 1; i < sent.length; i++) {
			assertEquals(sent[i], first.data[i], 1e-6);
		}
		waitForPositions(2);
		assertTrue("positions from the Xsens samples", positions.size() >= 2);
	}

	@Test
	public void xsensMessageWithBadChecksumIsDroppedAndTheNextRead() throws IOException {
		XsensStandIn device = new XsensStandIn(XSENS_CONFIG);
		double[] row = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 0, 0, 0 };
		byte[] broken = device.message(row, 7);
		// Flipping one bit inside the frame breaks its checksum without changing its length.
		broken[10] ^= 0x40;
		MTData cmd = new MTData(new DataConfig(DataConfig.getClassElementsFromConfig(XSENS_CONFIG)));
		InputStream in = port(new byte[] { 0x12, 0x34 }, broken, device.message(row, 8));

		// The first call reads past the two stray bytes and the corrupted frame and reports it
		// invalid; the second call reads the intact frame with counter 8, whose data[9] is the
		// row's 9.
		cmd.execute(null, in);
		assertFalse(cmd.isValid());
		cmd.execute(null, in);
		assertTrue(cmd.isValid());
		assertEquals(8, cmd.data[0], 0);
		assertEquals(9, cmd.data[9], 0);
	}

	@Test
	public void xsensCounterGapInvalidatesTheSample() {
		XsensStrategy strategy = new XsensStrategy();
		DataConfig config = new DataConfig(DataConfig.getClassElementsFromConfig("SampleCount,Quaternion"));
		boolean[] valid = new boolean[9];
		// With five samples dropped at the start, 65534 and 65535 are accepted. 0 follows 65535 as
		// the 16-bit counter wraps, and 2 skips 1, so that sample is invalid.
		int[] counters = { 0, 1, 2, 3, 4, 65534, 65535, 0, 2 };
		for (int i = 0; i < counters.length; i++) {
			MTData cmd = new MTData(config);
			// The data layout is the counter first, then the quaternion (1, 0, 0, 0) from the
			// Quaternion element.
			cmd.data = new double[] { counters[i], 1, 0, 0, 0 };
			cmd.setValid(true);
			valid[i] = strategy.firstProcessing(cmd).isValid();
		}
		// five dropped, the wrap 65535 -> 0 is no gap, 0 -> 2 is
		assertArrayEquals(new boolean[] { false, false, false, false, false, true, true, true, false }, valid);
	}

	/** MicroStrainIO on the stand-in answering over pipes. */
	private static MicroStrainIO microStrain(List<double[]> rows) throws IOException {
		// Commands go through toDevice into deviceIn, and replies come back from deviceOut into
		// fromDevice with a 64 KiB buffer.
		final PipedOutputStream toDevice = new PipedOutputStream();
		final PipedInputStream deviceIn = new PipedInputStream(toDevice);
		final PipedOutputStream deviceOut = new PipedOutputStream();
		final PipedInputStream fromDevice = new PipedInputStream(deviceOut, 1 << 16);
		final MicroStrainStandIn device = new MicroStrainStandIn(rows);
		Thread serve = new Thread(() -> {
			try {
				device.serve(deviceIn, deviceOut);
			} catch (IOException e) {
				// pipe closed
			}
		});
		serve.setDaemon(true);
		serve.start();
		MicroStrainIO io = new MicroStrainIO();
		io.is = fromDevice;
		io.os = toDevice;
		return io;
	}

	@Test
	public void microStrainStartSensorPollsSamples() throws Exception {
		// There are 14 columns as in the sample files, with the quaternion (1, 0, 0, 0) in columns
		// 10 to 13.
		double[] still = { 0, 0.5, -0.25, -9.81, 0.01, 0.02, -0.03, 0.2, 0, -0.4, 1, 0, 0, 0 };
		MicroStrainIO io = microStrain(Collections.singletonList(still));
		// as MicroStrainInitializer joins them
		agent = new PollingAgent(io, new SensorId(SensorType.MICROSTRAIN, "/dev/ttyUSB0"),
				new GetGStabilizedQuatsAndVects(), new MicroStrainStrategy(), 2);
		BlockingQueue<Command[]> raw = agent.getConsumerChannel();
		// Unlike the continuous agents, this one is started at once, since only the test takes a
		// channel from it.
		SensorManager.startSensorThread(agent);

		double[] read = MicroStrainDataTransform.commandToFileFormat((GetGStabilizedQuatsAndVects) next(agent, raw)[0]);
		for (int i = 1; i < still.length; i++) {
			// Column 0 is not compared, and the 3e-3 tolerance allows for rounding in the values
			// that come back from the device's reply.
			assertEquals("column " + i, still[i], read[i], 3e-3);
		}
	}

	@Test
	public void microStrainTimerTickIsCheckedAgainstTheEeprom() throws Exception {
		MicroStrainIO io = microStrain(Collections.singletonList(new double[14]));
		// factory setting 1 * 1 * 256 * 256 * 1e-7 s
		ReadEEPROMvalueChecked read = new ReadEEPROMvalueChecked(ReadEEPROMvalueChecked.TIME_TICK_ADDR_3);
		assertTrue(io.execute(read));
		// The address holds 256, the factory tick factor given above.
		assertEquals(256, read.value);
		// The expected value is evaluated before the call, because Java evaluates arguments left
		// to right, so it reflects TIMER_TICK_DURATION as it was before this check.
		assertEquals(MicroStrainCommand.TIMER_TICK_DURATION == 6.5536E-3,
				io.testTimerTickSettingsSetMode(true, null));
		// what Set Timer Ticks: 10ms writes
		int[][] writes = { { 238, 4 }, { 240, 10 }, { 242, 250 }, { 246, 10 } };
		for (int[] w : writes) {
			assertTrue(io.execute(new WriteEEPROMvalueChecked(w[0], w[1])));
		}
		assertEquals(MicroStrainCommand.TIMER_TICK_DURATION == 0.01,
				io.testTimerTickSettingsSetMode(true, null));
		// After the timer checks, continuous mode can be set for the sample command.
		assertTrue(io.execute(new SetContinuousMode(GetGStabilizedQuatsAndVects.COMMAND)));
	}

	@Test
	public void microStrainReplyWithBadChecksumIsInvalid() {
		// 0x0C reply: echo, 14 words, checksum word; every word 1 gives checksum 0x0C + 14
		byte[] reply = new byte[31];
		reply[0] = 0x0C;
		for (int i = 0; i < 14; i++) {
			reply[2 + 2 * i] = 1;
		}
		// With 14 words of value 1 the sum is 12 + 14 = 26, which fits in the low byte, so byte 29
		// stays 0.
		reply[30] = 0x0C + 14;
		GetGStabilizedQuatsAndVects cmd = new GetGStabilizedQuatsAndVects();
		cmd.execute(new ByteArrayOutputStream(), new ByteArrayInputStream(reply));
		assertTrue(cmd.isValid());
		// data[13] is the last word, read as 1.
		assertEquals(1, cmd.data[13], 0);

		// A checksum one too high makes the same reply invalid.
		reply[30]++;
		cmd = new GetGStabilizedQuatsAndVects();
		cmd.execute(new ByteArrayOutputStream(), new ByteArrayInputStream(reply));
		assertFalse(cmd.isValid());
	}

	@Test
	public void microStrainCalibrationOnAShortRestAfterMovement() {
		double[] tilted = { 0, 0, 0, -5, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		double[] level = { 0, 0, 0, -9.81, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		Calibration calibration = new Calibration(Calibration.CALIBRATION_VERSION_1);
		// The rows are a short level rest between two tilted rows. The start value is -9.81
		// exactly, which the level rows give; an average over all four rows would be -7.405.
		assertTrue(calibration.setupInitialValue(new ArrayList<double[]>(Arrays.asList(tilted, level, level, tilted))));
		assertEquals(-9.81, calibration.getStartwerte()[3], 1e-9);
	}

	@Test
	public void drm4000StartGivesPositionsRelativeToTheFirst() throws Exception {
		HoneywellIO io = new HoneywellIO();
		// Three bytes come before the first packet. The packets carry time, northing and easting:
		// (0, 1000, 2000), then (1000, 1003, 1996).
		io.is = port(new byte[] { 0x0A, 0x0D, 0x7E }, Drm4000StandIn.packet(0, 1000, 2000),
				Drm4000StandIn.packet(1000, 1003, 1996));
		// as HoneywellInitializer.startDRM4000 joins them
		agent = continuousAgent(io, SensorType.DRM4000, new CommandEPOSN(), ImmediateProcessingStrategy.DO_NOTHING, 1);
		CompCtrl.setRawPosConsumer(positions::add);
		transformation = new PositionProducerManager().startDRM4000(agent);
		startWhenListened(1);

		waitForPositions(2);
		// Exactly two positions, one per packet. The second is the difference from the first:
		// northing 1003 − 1000 = 3 as x, and easting 1996 − 2000 = −4 as y.
		assertEquals(2, positions.size());
		assertEquals(0, positions.get(0).x, 0);
		assertEquals(3, positions.get(1).x, 0);
		assertEquals(-4, positions.get(1).y, 0);
	}

	@Test
	public void drm4000PacketFieldsAndForeignPackets() throws IOException {
		byte[] eposn = Drm4000StandIn.packet(123456, -5, 70000);
		byte[] other = eposn.clone();
		// Byte 3 is changed to another packet identifier, so the first call rejects that packet
		// and the second reads the EPOSN packet behind it.
		other[3] = 87;
		CommandEPOSN cmd = new CommandEPOSN();
		InputStream in = port(other, eposn);
		cmd.execute(null, in);
		assertFalse(cmd.isValid());
		cmd.execute(null, in);
		assertTrue(cmd.isValid());
		assertEquals(123456, cmd.getTime(), 0);
		assertEquals(-5, cmd.getNorthing());
		assertEquals(70000, cmd.getEasting());
	}

	@Test
	public void drm4000PacketAfterAStartByteAndOneWithBadChecksum() throws IOException {
		byte[] broken = Drm4000StandIn.packet(2000, 3, 4);
		// One flipped bit near the packet's end breaks its checksum.
		broken[60] ^= 1;
		CommandEPOSN cmd = new CommandEPOSN();
		// read from the middle of the stream: the byte before the packet is the first start byte
		InputStream in = port(new byte[] { 0x0D }, Drm4000StandIn.packet(1000, 1, 2), broken,
				Drm4000StandIn.packet(3000, 5, 6));
		// The three calls read, in turn, the packet at time 1000, the broken one, and the one at
		// 3000; the packet after the invalid one is still found.
		cmd.execute(null, in);
		assertTrue(cmd.isValid());
		assertEquals(1000, cmd.getTime(), 0);
		cmd.execute(null, in);
		assertFalse(cmd.isValid());
		cmd.execute(null, in);
		assertEquals(3000, cmd.getTime(), 0);
	}
}
