/*
 * Keeps the app's settings in sync between this preference screen and the NavcomApplication
 * object. Creation inflates the screen from the settings resource. Each resume copies the
 * Bluetooth device, station, profile id and debug URL from the application object into the
 * matching text fields, so the screen shows the current values. Pressing back copies the stored
 * preferences, including the hide-interfaces flag, back into the application object before the
 * activity closes.
 */
package at.fhj.ways4all.navcom;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.IRouting;
import at.fhj.ways4all.navcom.common.ISettings;

public class SettingsActivity extends PreferenceActivity implements IConstants,
		ISettings {
	private static final String TAG = "PreferencesActivity";
	private static final boolean D = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onResume, because its findPreference lookups only find keys declared in
		// this resource.
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onResume() {
		// A lookup yields null when its key is not in the inflated screen, so each field below is
		// checked before use.
		EditTextPreference prefBluetoothAddress = (EditTextPreference) findPreference("settings_bluetooth_device");
		EditTextPreference prefStation = (EditTextPreference) findPreference("settings_station");
		EditTextPreference prefProfile = (EditTextPreference) findPreference("settings_profile");
		EditTextPreference prefDebugURL = (EditTextPreference) findPreference("settings_debug_url");

		if (prefBluetoothAddress != null) {
			prefBluetoothAddress
					.setText(((NavcomApplication) getApplicationContext())
							.getBluetoothDevice());
		}

		if (prefStation != null) {
			prefStation.setText(((NavcomApplication) getApplicationContext())
					.getStation());
		}

		if (prefProfile != null) {
			// The profile id is a number but the field holds text, so it is converted: id 3 is
			// shown as "3".
			prefProfile.setText(String
					.valueOf(((NavcomApplication) getApplicationContext())
							.getProfileId()));
		}

		if (prefDebugURL != null) {
			prefDebugURL
					.setText(String
							.valueOf(((NavcomApplication) getApplicationContext())
									.getDebugURL()));
		}

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// This runs before the superclass closes the activity, so the application object already
		// holds the edited values when the activity closes. In this class it is the only path that
		// writes them back, so leaving the screen another way keeps the old values in the
		// application object.
		updateApplication();
		// Go back!
		super.onBackPressed();
	}

	/**
	 * A profile text that is not an integer, including an empty one, falls back to the number of
	 * PROFILE.NONE.
	 */
	private void updateApplication() {
		// Update the hidden status in the Application Object
		((NavcomApplication) getApplicationContext())
				.setHiddenInterface(getPreferenceManager().getSharedPreferences()
						.getBoolean("settings_hide_interfaces", false));

		// Update the bluetooth address in the Application Object
		((NavcomApplication) getApplicationContext())
				.setBluetoothDevice(getPreferenceManager().getSharedPreferences()
						.getString("settings_bluetooth_device", ""));

		// Update the station
		((NavcomApplication) getApplicationContext()).setStation(getPreferenceManager()
				.getSharedPreferences().getString("settings_station", ""));
		
		// Update the debug URL
		((NavcomApplication) getApplicationContext()).setDebugURL(getPreferenceManager()
				.getSharedPreferences().getString("settings_debug_url", "http://10.52.200.9:22222/"));
		
		// Update the profile id
		try {
		((NavcomApplication) getApplicationContext()).setProfileId(Integer
				.parseInt(getPreferenceManager().getSharedPreferences().getString(
						"settings_profile",
						String.valueOf(IRouting.PROFILE.NONE.getNumber()))));
		} catch(Exception ex){
			((NavcomApplication) getApplicationContext()).setProfileId(IRouting.PROFILE.NONE.getNumber());
		}
	}
}
