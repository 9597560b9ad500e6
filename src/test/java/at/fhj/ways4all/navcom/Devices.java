package at.fhj.ways4all.navcom;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.StartedPositioning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The outside world of the device screens: the phone's sensors fed from the sample the user gives,
 * the stand-in programs of stubs/, and bounded waits for what other threads do.
 */
public final class Devices {

	/** The sensor sample: time [ms], accelerometer, gyroscope and magnetometer x y z per line. */
	public static final String SENSOR_SAMPLE = "examples/samples/android-internal.txt";

	private static final int[] SAMPLE_SENSORS = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
			Sensor.TYPE_MAGNETIC_FIELD };

	private Devices() {
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("no " + what + " within 20 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Gives the phone an accelerometer, a gyroscope and a magnetometer. */
	public static void addPhoneSensors(Context context) {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		for (int type : SAMPLE_SENSORS) {
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
	}

	/**
	 * Waits until positioning has fully started for the screen (its producer takes the sensor's data
	 * and hands positions to the screen), then sends every reading of the sample to the listeners,
	 * one event per sensor and line, and a last one that closes the final reading.
	 */
	public static void feedSensorSample(Context context, PositionConsumer screen) throws IOException {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		waitFor("positioning started for the screen", () -> StartedPositioning.reaches(screen));
		long last = 0;
		for (String line : Files.readAllLines(Paths.get(SENSOR_SAMPLE), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] v = line.trim().split("\\s+");
			last = Long.parseLong(v[0]) * 1000000L;
			for (int s = 0; s < SAMPLE_SENSORS.length; s++) {
				Sensor sensor = manager.getDefaultSensor(SAMPLE_SENSORS[s]);
				float[] xyz = { Float.parseFloat(v[1 + 3 * s]), Float.parseFloat(v[2 + 3 * s]), Float.parseFloat(v[3 + 3 * s]) };
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(xyz)
						.setTimestamp(last).build(), sensor);
			}
		}
		Sensor acc = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
				.setValues(new float[] { 0, 0, 9.81f }).setTimestamp(last + 20000000L).build(), acc);
	}

	/** Starts a stand-in of stubs/ (a single Java source file) with the given arguments. */
	public static Process standIn(String source, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add(source);
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** The first line a stand-in prints. */
	public static String firstLine(Process standIn) throws IOException {
		return new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
	}
}
