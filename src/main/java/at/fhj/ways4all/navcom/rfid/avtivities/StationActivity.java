/*
 * Offers two station sources on the top navigation items. The online choice only speaks a notice.
 * The local choice opens StationLocalListActivity for a result. When that list returns with its
 * request code, this activity finishes as well, whatever the result code, so the user goes back
 * past both screens. A TextToSpeech instance created in onCreate announces the screen and is shut
 * down in onDestroy.
 */
package at.fhj.ways4all.navcom.rfid.avtivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;
import at.fhj.ways4all.navcom.rfid.views.StationView;

/**
 * Acts as its own speech-engine init listener and as the listener for touches on the navigation
 * items of its StationView.
 */
public class StationActivity extends Activity implements IConstants,
TextToSpeech.OnInitListener, TalkingTouchViewListener {
	// Debugging
	private static final String TAG = "StationActivity";
	private static final boolean D = true;

	// View drawing
	private StationView view;

	private TextToSpeech tts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.dialogs_rfidactivity) + ">"
				+ getResources().getString(R.string.dialogs_stationactivity));

		if (D)
			Log.e(TAG, "++ ON CREATE ++");

		view = new StationView(this);
		// The names are the keys that updateTalkingTouchView compares, ignoring case; the titles
		// are what is shown.
		view.getNavItemTopLeft().setName("online");
		view.getNavItemTopLeft().setTitle(getResources().getString(R.string.rfid_station_online));
		view.getNavItemTopRight().setName("local");
		view.getNavItemTopRight().setTitle(getResources().getString(R.string.rfid_station_local));
		view.getNavItemBottomLeft().setName("load_online");
		view.getNavItemBottomLeft().setTitle("");
		view.getNavItemBottomRight().setName("load_local");
		view.getNavItemBottomRight().setTitle("");
		setContentView(view);

		view.requestFocus();
		view.addTalkingTouchViewListener(this);

		// Initialize the TextToSpeech service
		if (tts== null) {
			tts = new TextToSpeech(getBaseContext(),
					this);
		}

	}

	/**
	 * Shows the title of the pressed navigation item and handles the online
	 * and local choices
	 */
	@Override
	public void updateTalkingTouchView(NavItem item) {

		// Display the item's title in a toast
		Context context = getApplicationContext();
		CharSequence text = item.getTitle();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		// Every touch shows the item's title first, including the bottom items, which match no
		// branch below.
		toast.show();

		if (item.getName().equalsIgnoreCase("online")) {
			// The online choice produces only this spoken notice.
			tts.speak(getResources().getString(R.string.not_implemented_yet), TextToSpeech.QUEUE_FLUSH, null);
		}
		if (item.getName().equalsIgnoreCase("local")) {
			// go to the list of local stations
			Log.i("intent", " intent");
			Intent i1 = new Intent();
			i1.setClass(StationActivity.this, StationLocalListActivity.class);
			// This request code is what onActivityResult checks before finishing.
			startActivityForResult(i1, INTENT_REQUEST_TAGLIST_STATIONLOCAL);

		}

	}

	// leave as soon as StationLocalListActivity has returned
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == INTENT_REQUEST_TAGLIST_STATIONLOCAL) {
			// The local list finishes without setting a result, so resultCode is not checked; any
			// return with this request code closes the station screen as well.
			finish();
		}

	}

	// Implements TextToSpeech.OnInitListener.
	public void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		tts.setPitch(0.8f);
		tts.setSpeechRate(2f);
		// Pitch and rate are set whatever the status; language and the announcement follow only
		// after success.
		if (status == TextToSpeech.SUCCESS) {
			tts.setLanguage(((NavcomApplication) getApplicationContext())
					.getLocale());
			tts.speak(getResources().getString(R.string.dialogs_stationactivity), TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume repeats the screen name, cutting off any speech still in progress.
		tts.speak(getResources().getString(R.string.dialogs_stationactivity), TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			// Releases the speech engine.
			tts.shutdown();
		}
		super.onDestroy();
	}
}
