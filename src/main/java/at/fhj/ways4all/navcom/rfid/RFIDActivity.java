/*
 * Shows a four-item touch menu whose corners lead to the route, reader, station and profile
 * screens, and speaks the screen title. onCreate fills each corner NavItem with a name, a title
 * and the target class's toString as its indent. The view reports a chosen item through
 * updateTalkingTouchView, which compares that indent against each class string and starts the
 * matching activity. A TextToSpeech engine is created in onCreate, configured in onInit and
 * released in onDestroy.
 */
package at.fhj.ways4all.navcom.rfid;

import android.app.Activity;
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
import at.fhj.ways4all.navcom.rfid.avtivities.ProfileActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.ReaderActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.RouteActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.StationActivity;

/**
 * Main RFID Application.
 */
public class RFIDActivity extends Activity implements IConstants, TextToSpeech.OnInitListener, TalkingTouchViewListener {
    /**
     * TAG
     */
    private static final String TAG = "RFIDActivity";
    /**
     * Debug
     */
    private static final boolean D = true;

    /**
     * RFIDView
     */
    private RFIDView view;
    /**
	 * Text to speech
	 */
	private TextToSpeech tts;

    /**
     * Called when the activity is first created. 
     * @param savedInstanceState a reference to a Bundle object that is passed into the 
     *                           onCreate method of every Activity object
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(getResources().getString(R.string.dialogs_rfidactivity));
        
        Log.e(TAG, "+++ ON CREATE +++");
        view = new RFIDView(this);
        // The indent holds the target class's toString, such as "class " followed by the full
        // RouteActivity name, and updateTalkingTouchView matches on that exact string.
        view.getNavItemTopLeft().setName("route");
        view.getNavItemTopLeft().setTitle(getResources().getString(R.string.rfid_route));
        view.getNavItemTopLeft().setIndent(RouteActivity.class.toString());
        view.getNavItemTopRight().setName("reader");
        view.getNavItemTopRight().setTitle(getResources().getString(R.string.rfid_reader));
        view.getNavItemTopRight().setIndent(ReaderActivity.class.toString());
        view.getNavItemBottomLeft().setName("station");
        view.getNavItemBottomLeft().setTitle(getResources().getString(R.string.rfid_station));
        view.getNavItemBottomLeft().setIndent(StationActivity.class.toString());
        view.getNavItemBottomRight().setName("profile");
        view.getNavItemBottomRight().setTitle(getResources().getString(R.string.rfid_profile));
        view.getNavItemBottomRight().setIndent(ProfileActivity.class.toString());

        setContentView(view);
        view.requestFocus();
        // Selections in the view are delivered to updateTalkingTouchView through this listener.
        view.addTalkingTouchViewListener(this);
        
        // tts is always null on a fresh instance here, so a new engine is made; it is configured
        // later, once onInit is called.
        if(tts == null){
			tts = new TextToSpeech(getBaseContext(), this);
		}
    }

    /**
     * Call onStart method.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
    }

    /**
     * Call onPause method.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
    }

    /**
     * Call onStop method.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
    }

    /**
     * Call onDestroy method.
     */
    @Override
    public void onDestroy() {
        // Shutting down releases the speech engine; clearing the field keeps it from being reused
        // after destroy.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
        Log.e(TAG, "--- ON DESTROY ---");
    }

    /**
     * Update Talking Touch View.
     * @param item  current NavItem
     */
    @Override
    public void updateTalkingTouchView(NavItem item) {
    	// Shows the chosen item's title as a long toast, then opens the activity whose class
    	// string equals the item's indent; an item with no indent only shows the toast.
    	Toast toast = Toast.makeText(this.getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
    	toast.show();
    	if(item!=null && item.getIndent()!=null) {
    		// The four class strings differ, so at most one of these separate checks matches and
    		// starts an activity.
    		if(item.getIndent().equals(RouteActivity.class.toString())) {
    			Log.i("intent", " intent");
    			Intent i = new Intent();
    			i.setClass(RFIDActivity.this, RouteActivity.class);
    			RFIDActivity.this.startActivity(i);
    		}
    		if(item.getIndent().equals(ReaderActivity.class.toString())) {
    			Log.i("intent", " intent");
    			Intent i = new Intent();
    			i.setClass(RFIDActivity.this, ReaderActivity.class);
    			RFIDActivity.this.startActivity(i);
    		}
    		if(item.getIndent().equals(StationActivity.class.toString())) {
    			Log.i("intent", " intent");
    			Intent i = new Intent();
    			i.setClass(RFIDActivity.this, StationActivity.class);
    			RFIDActivity.this.startActivity(i);
    		}
    		if(item.getIndent().equals(ProfileActivity.class.toString())) {
    			Log.i("intent", " intent");
    			Intent i = new Intent();
    			i.setClass(RFIDActivity.this, ProfileActivity.class);
    			RFIDActivity.this.startActivity(i);
    		}
		}
    }
    
    /**
	 * On text to speech init.
	 * Set pitch and speech rate.
	 */
	@Override
	public void onInit(int arg0) {
		// Runs once the engine is ready; takes the language from the application's locale, lowers
		// the pitch and doubles the speech rate.
		tts.setLanguage(((NavcomApplication) getApplicationContext())
				.getLocale());
		tts.setPitch(0.8f);
		tts.setSpeechRate(2);
	}
	
	/**
	 * Speak the activity title.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Queue mode 0 is QUEUE_FLUSH, so this replaces anything still being spoken; it runs on
		// every return to the foreground.
		tts.speak(this.getResources().getString(R.string.dialogs_rfidactivity), 0, null);
	}
}
