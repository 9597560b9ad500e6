/*
 * Shows the calculated route in a RouteResultListView and stays open while the user browses it. A
 * tap only shows the item's title in a toast; nothing is stored and the activity does not finish.
 * Unlike the choice lists it owns no speech engine; instead each resume calls the view's onInit
 * with 0.
 */
package at.fhj.ways4all.navcom.rfid.avtivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchListViewListener;
import at.fhj.ways4all.navcom.rfid.views.RouteResultListView;

public class RouteResultListActivity extends Activity implements IConstants,
		TalkingTouchListViewListener {
	// Debugging
	private static final String TAG = "RouteResultListActivity";
	private static final boolean D = true;

	// View drawing
	private RouteResultListView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.dialogs_routeactivity)
				+ ">" + getResources().getString(R.string.rfid_route));

		if (D) Log.e(TAG, "++ ON CREATE ++");

		view = new RouteResultListView(this);
		setContentView(view);
		view.requestFocus();
		// Taps arrive in updateTalkingTouchView, which leaves the list open.
		view.addTalkingTouchViewListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so the view re-initialises each time the list
		// returns to the front; 0 is the value of TextToSpeech.SUCCESS.
		view.onInit(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (D) Log.e(TAG, "++ ON START ++");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + resultCode);

	}

	/**
	 * Shows the item's title in a toast
	 */
	@Override
	public void updateTalkingTouchView(ListItem item) {

		// Display the item's title in a toast
		Context context = getApplicationContext();
		CharSequence text = item.getTitle();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

}
