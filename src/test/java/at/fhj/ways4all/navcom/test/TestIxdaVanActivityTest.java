/*
 * Checks the positioning test screen end to end under Robolectric. Phone sensors are registered,
 * the toggle starts positioning, a recorded sensor sample is fed in, and positions must appear on
 * the console text view. A second toggle click stops positioning, and the whole console text must
 * then match the expected run exactly. Devices supplies the sensors, the sample feed and a polling
 * wait with a description for failures.
 */
package at.fhj.ways4all.navcom.test;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.fhj.ways4all.navcom.Devices;
import at.fhj.ways4all.navcom.R;

import static org.junit.Assert.assertEquals;

/**
 * Internal-sensor positioning: the toggle starts the positioning backend, the phone's sensors send
 * the sample of examples/samples, positions appear on the console; the toggle stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class TestIxdaVanActivityTest {

	@Test
	public void toggleStartsPositioningThatPrintsPositionsAndStopsIt() throws Exception {
		// Registered before the screen is built, so the sensors already exist when positioning
		// starts.
		Devices.addPhoneSensors(RuntimeEnvironment.getApplication());
		TestIxdaVanActivity screen = Robolectric.buildActivity(TestIxdaVanActivity.class).setup().get();
		ToggleButton toggle = screen.findViewById(R.id.test_ixdavan_button);
		TextView console = screen.findViewById(R.id.test_ixdavan_textview);

		// The first click starts positioning; the sample is fed only after it, so the readings
		// reach a running backend.
		toggle.performClick();
		Devices.feedSensorSample(screen, screen);
		// y=3.6m is the last position in the expected output, so once it appears every position
		// has been printed.
		Devices.waitFor("the last position on the console", () -> console.getText().toString().contains("y=3.6m"));

		// The second click stops positioning; the wait lasts until the finished line is the very
		// end of the console.
		toggle.performClick();
		Devices.waitFor("the end of positioning", () -> console.getText().toString().endsWith("AIONAVmobile positioning finished."));
		// each position once, with its own time and coordinates, in order
		assertEquals("\n\nStarting new AIONAVmobile positioning...\n(1) Please hold still during initialization until first position appears."
				+ "\n(2) Then walk and point the device into walking direction.\n"
				+ "\n AIONAV @0s new pos x=0m | y=0m | z=0m\n\tProvider: Android: Integration2Body"
				+ "\n AIONAV @1.18s new pos x=0m | y=0.9m | z=0m\n\tProvider: Android: Integration2Body"
				+ "\n AIONAV @1.88s new pos x=0m | y=1.8m | z=0m\n\tProvider: Android: Integration2Body"
				+ "\n AIONAV @2.58s new pos x=0m | y=2.7m | z=0m\n\tProvider: Android: Integration2Body"
				+ "\n AIONAV @3.28s new pos x=0m | y=3.6m | z=0m\n\tProvider: Android: Integration2Body"
				+ "\n\nAIONAVmobile positioning finished.", console.getText().toString());
	}
}
