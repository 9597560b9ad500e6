/*
 * Entry screen for vehicle search, with only the top-left tile active; touching it opens
 * WLANListActivity for a result. The tile carries its target as an indent string, and
 * updateTalkingTouchView compares that string before launching. When the list returns,
 * onActivityResult closes this screen as well. A TextToSpeech engine is set up in onInit and shut
 * down in onDestroy.
 */
package at.fhj.ways4all.navcom.wlancomm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;
import at.fhj.ways4all.navcom.wlancomm.views.WLANView;

public class WLANActivity extends Activity implements IConstants, OnInitListener,
		TalkingTouchViewListener {

	private static final String TAG = "WLANActivity";
	private static final boolean D = true;
	private TextToSpeech tts;
	private WLANView view;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)	Log.e(TAG, "+++ ON CREATE +++");
		
		this.view = new WLANView(this);

		// top left
		view.getNavItemTopLeft().setName("search");
		view.getNavItemTopLeft().setTitle(getResources().getString(R.string.wlan_vehicle_search));
		// The indent is the Class.toString() form ("class " plus the full name), and
		// updateTalkingTouchView compares against the same expression. Both places must use
		// toString for the launch to happen.
		view.getNavItemTopLeft().setIndent(WLANListActivity.class.toString());
		// top right
		view.getNavItemTopRight().setName("");
		view.getNavItemTopRight().setTitle("");
		// bottom left
		view.getNavItemBottomLeft().setName("");
		view.getNavItemBottomLeft().setTitle("");
		// bottom right
		view.getNavItemBottomRight().setName("");
		view.getNavItemBottomRight().setTitle("");
		setContentView(view);
		view.requestFocus();
		
		view.addTalkingTouchViewListener(this);
		
	    if (this.tts == null) {
            this.tts = new TextToSpeech(this.getBaseContext(), this);
        }
	}
	

	@Override
	public void updateTalkingTouchView(NavItem item) {
		Toast t = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
		t.show();
		
		if (item != null && item.getIndent() != null
				&& item.getIndent().equals(WLANListActivity.class.toString())) {
			Log.i("intent", " intent");
			Intent i1 = new Intent();
			i1.setClass(this, WLANListActivity.class);
			// The request code is the one onActivityResult checks to close this screen.
			startActivityForResult(i1, INTENT_REQUEST_TAGLIST_WLANLIST);
		} 
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Whatever result the vehicle list returns, this screen closes with it.
		if (requestCode == INTENT_REQUEST_TAGLIST_WLANLIST){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Null check because the engine is only created in onCreate.
		if (this.tts != null) {
			this.tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int arg0) {
	    // The status argument is ignored, so locale, pitch and rate are set even if initialisation
	    // failed.
	    this.tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
	    this.tts.setPitch(0.8F);
        this.tts.setSpeechRate(1.5F);
	}   
}
