/*
 * Checks that SettingsActivity hands its preference values to NavcomApplication when the user
 * presses back. Each test sets preferences directly through findPreference, calls onBackPressed,
 * then reads the application's getters; the second test covers a profile text that is not a
 * number.
 */
package at.fhj.ways4all.navcom;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.fhj.ways4all.navcom.common.IDemoData;
import at.fhj.ways4all.navcom.common.IRouting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings screen: values edited there reach NavcomApplication when the user leaves it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * findPreference on a PreferenceActivity is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void editedValuesReachTheApplicationOnBack() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("settings_hide_interfaces")).setChecked(true);
		((EditTextPreference) settings.findPreference("settings_bluetooth_device")).setText("00:11:22:33:44:55");
		((EditTextPreference) settings.findPreference("settings_station")).setText("mensa");
		((EditTextPreference) settings.findPreference("settings_profile")).setText("2");
		((EditTextPreference) settings.findPreference("settings_debug_url")).setText("http://127.0.0.1:22222/");

		// Back is the trigger under test: the application values are only checked after this call,
		// and the activity must be finishing.
		settings.onBackPressed();

		NavcomApplication app = (NavcomApplication) RuntimeEnvironment.getApplication();
		assertTrue(settings.isFinishing());
		assertTrue(app.isHiddenInterface());
		assertEquals("00:11:22:33:44:55", app.getBluetoothDevice());
		assertEquals("mensa", app.getStation());
		// Setting the station to mensa also loads its data, which must equal the IDemoData.MENSA
		// array element by element.
		assertArrayEquals(IDemoData.MENSA, app.getStationdata());
		// The profile text 2 becomes a profile id that maps to BLIND.
		assertEquals(IRouting.PROFILE.BLIND, IRouting.PROFILE.getProfile(app.getProfileId()));
		assertEquals("http://127.0.0.1:22222/", app.getDebugURL());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void aProfileThatIsNoNumberBecomesNone() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("settings_profile")).setText("blind");
		settings.onBackPressed();
		NavcomApplication app = (NavcomApplication) RuntimeEnvironment.getApplication();
		// A profile text that does not parse as a number must not fail the back press; its stored
		// id maps to NONE.
		assertEquals(IRouting.PROFILE.NONE, IRouting.PROFILE.getProfile(app.getProfileId()));
	}
}
