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

import static org.junit.Assert.assertTrue;

/**
 * Internal-sensor positioning: the toggle starts the positioning backend, the phone's sensors send
 * the sample of examples/samples, positions appear on the console; the toggle stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class TestIxdaVanActivityTest {

	@Test
	public void toggleStartsPositioningThatPrintsPositionsAndStopsIt() throws Exception {
		Devices.addPhoneSensors(RuntimeEnvironment.getApplication());
		TestIxdaVanActivity screen = Robolectric.buildActivity(TestIxdaVanActivity.class).setup().get();
		ToggleButton toggle = screen.findViewById(R.id.test_ixdavan_button);
		TextView console = screen.findViewById(R.id.test_ixdavan_textview);

		toggle.performClick();
		Devices.feedSensorSample(screen);
		Devices.waitFor("a position on the console", () -> console.getText().toString().contains("new pos x="));
		assertTrue(console.getText().toString().startsWith("\n\nStarting new AIONAVmobile positioning..."));
		assertTrue(console.getText().toString().contains("Provider: Android: Integration2Body"));

		toggle.performClick();
		Devices.waitFor("the end of positioning", () -> console.getText().toString().endsWith("AIONAVmobile positioning finished."));
	}
}
