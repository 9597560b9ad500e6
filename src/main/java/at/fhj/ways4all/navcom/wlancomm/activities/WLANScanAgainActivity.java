/*
 * Asks by speech whether to search for vehicles again, offering two named tiles, "yes" and "no".
 * The question is spoken in onInit once the engine is ready. Choosing "yes" opens a new
 * WLANListActivity for a result, and choosing "no" finishes the prompt. When that new list
 * returns, onActivityResult finishes this prompt as well. Its own return then closes the list that
 * opened it.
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
import at.fhj.ways4all.navcom.wlancomm.views.WLANScanAgainView;

/**
 * Yes/no prompt opened by WLANListActivity.askUserForScanAgain.
 */
public class WLANScanAgainActivity extends Activity implements IConstants, OnInitListener, TalkingTouchViewListener {

	private static final String TAG = "WLANScanAgainActivity";
	private static final boolean D = true;
	private TextToSpeech tts;
	private WLANScanAgainView view;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.e(TAG, "+++ ON CREATE +++");

		// updateTalkingTouchView matches only "yes" and "no"; the bottom tiles are empty and only
		// show an empty toast.
		this.view = new WLANScanAgainView(this);
		
		// top left
		view.getNavItemTopLeft().setName("yes");
		view.getNavItemTopLeft().setTitle(getResources().getString(R.string.wlan_connection_wifi_search_again_yes));
		// top right
		view.getNavItemTopRight().setName("no");
		view.getNavItemTopRight().setTitle(getResources().getString(R.string.wlan_connection_wifi_search_again_no));
		// bottom left
		view.getNavItemBottomLeft().setName("");
		view.getNavItemBottomLeft().setTitle("");
		// bottom right
		view.getNavItemBottomRight().setName("");
		view.getNavItemBottomRight().setTitle("");

		setContentView(this.view);
		this.view.requestFocus();
		view.addTalkingTouchViewListener(this);
		
		if (this.tts == null) {
			this.tts = new TextToSpeech(this.getBaseContext(), this);
		}

	}
	
	@Override
	public void updateTalkingTouchView(NavItem item) {
		
		Toast t = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
    	t.show();
    	
    	// "yes" opens a fresh list and keeps this prompt open underneath. "no" finishes, which
    	// returns to the list that opened it, and that list closes too.
    	if (item.getName().equals("yes")) {
    		Intent i = new Intent();
            i.setClass(this, WLANListActivity.class);
            // This request code is the one onActivityResult waits for.
            startActivityForResult(i, INTENT_REQUEST_TAGLIST_WLANLIST);
        }
    	if (item.getName().equals("no")) {    		
    		finish();
        }
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Closing here hands a WLANASK result to the list below, which finishes too, so the whole
		// chain unwinds.
		if (requestCode == INTENT_REQUEST_TAGLIST_WLANLIST){
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The engine exists only after onCreate, hence the check.
		if (this.tts != null) {
			this.tts.shutdown();
		}
		super.onDestroy();
	}
	
	public void onInit(int status) {    
		tts.setLanguage(((NavcomApplication) getApplicationContext())
				.getLocale());
		tts.setPitch(0.8F);
		tts.setSpeechRate(1.5F);
		// The status is ignored, and the question is queued behind any speech already pending.
		tts.speak(getResources().getString(R.string.wlan_connection_wifi_search_again),TextToSpeech.QUEUE_ADD, null);
	}

}
