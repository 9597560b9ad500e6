/*
 * Lists the departures in a RouteFromListView and reports the pick through the application object,
 * not through a result intent. A tap shows the item's title, records its id with setTagRouteFromId
 * and finishes without setResult, so the caller only learns the request code. The screen name is
 * spoken once the speech engine reports success and again on every resume. The engine is shut down
 * and the field cleared in onDestroy.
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
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchListViewListener;
import at.fhj.ways4all.navcom.rfid.views.RouteFromListView;

/**
 * List for choosing a departure. The chosen tag id is stored in the application, and RouteActivity
 * reads it back when this list returns.
 */
public class RouteFromListActivity extends Activity implements IConstants,
TextToSpeech.OnInitListener, TalkingTouchListViewListener {
	// Debugging
	private static final String TAG = "TagListActivity";
	private static final boolean D = true;

	// View drawing
	private RouteFromListView view;
	/**
	 * Used only to announce this screen.
	 */
	private TextToSpeech tts;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getResources().getString(R.string.dialogs_rfidactivity) + ">" + getResources().getString(R.string.dialogs_routeactivity) + ">" + getResources().getString(R.string.rfid_from));
		
		if (D)
			Log.e(TAG, "++ ON CREATE ++");

		view = new RouteFromListView(this);
		
		setContentView(view);
		view.requestFocus();
		// Taps on list items arrive in updateTalkingTouchView.
		view.addTalkingTouchViewListener(this);

		// Initialize the TextToSpeech service
		if (tts == null) {
			tts = new TextToSpeech(getBaseContext(),
					this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + resultCode);

	}

	/**
	 * Stores the chosen departure in the application and closes the list
	 */
	@Override
	public void updateTalkingTouchView(ListItem item) {

		// Display the item's title in a toast
		Context context = getApplicationContext();
		CharSequence text = item.getTitle();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();

		((NavcomApplication) getApplicationContext())
		.setTagRouteFromId(item.getId());

		// The id stored just above is what RouteActivity looks up when this activity closes; no
		// result is set, so the caller receives RESULT_CANCELED.
		finishActivityFromChild(RouteFromListActivity.this,
				INTENT_REQUEST_TAGLIST_ROUTEFROM);
		
		finish();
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
			tts.speak(getResources().getString(R.string.dialogs_routeactivity) + " " + getResources().getString(R.string.rfid_from),TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the announcement whenever the list comes back to the front; QUEUE_FLUSH drops
		// anything still being spoken.
		tts.speak(getResources().getString(R.string.dialogs_routeactivity) + " " + getResources().getString(R.string.rfid_from),TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			tts.shutdown();
			// Cleared after shutdown so the field no longer holds the released engine.
			tts = null;
		}
		super.onDestroy();
	}

}
