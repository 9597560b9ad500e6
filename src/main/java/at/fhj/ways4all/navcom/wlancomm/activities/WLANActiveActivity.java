/*
 * Shows a four-tile touch screen for a connected vehicle and turns each tile touch into a command
 * sent through a CommunicationClient, with spoken output from a TextToSpeech engine. onCreate
 * names the tiles, creates the engine and then starts the client with that engine.
 * updateTalkingTouchView picks the command by tile name. onDestroy disconnects the client and then
 * shuts the engine down.
 */
package at.fhj.ways4all.navcom.wlancomm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;
import at.fhj.ways4all.navcom.wlancomm.CommunicationClient;
import at.fhj.ways4all.navcom.wlancomm.views.WLANActiveView;

public class WLANActiveActivity extends Activity implements IConstants,
		OnInitListener, TalkingTouchViewListener {

	private static final String TAG = "WLANActiveActivity";
	private static final boolean D = true;
	private TextToSpeech tts;
	private WLANActiveView view;

	private CommunicationClient client = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)	Log.e(TAG, "+++ ON CREATE +++");
		
		// Each tile gets a name ("ew", "bird", "ns", "aw") that updateTalkingTouchView matches,
		// and a resource title that the toast shows. Renaming a tile here without changing the
		// match below silences its command.
		this.view = new WLANActiveView(this);

		// top left
		view.getNavItemTopLeft().setName("ew");
		view.getNavItemTopLeft().setTitle(getResources().getString(R.string.wlan_bus_take_title));
		// top right
		view.getNavItemTopRight().setName("bird");
		view.getNavItemTopRight().setTitle(getResources().getString(R.string.wlan_bus_bird_title));
		// bottom left
		view.getNavItemBottomLeft().setName("ns");
		view.getNavItemBottomLeft().setTitle(getResources().getString(R.string.wlan_bus_next_stop_title));

		// bottom right
		view.getNavItemBottomRight().setName("aw");
		view.getNavItemBottomRight().setTitle(getResources().getString(R.string.wlan_bus_leave_title));
		setContentView(view);
		view.requestFocus();
		
		view.addTalkingTouchViewListener(this);
		
	    if (this.tts == null) {
            // The engine is created before the client because the client receives it as a
            // constructor argument. Its settings arrive later through onInit.
            this.tts = new TextToSpeech(this.getBaseContext(), this);
        }
	    
	    
	    // One client per activity instance, at the vehicle server that the setting
	    // "settings_vehicle_server" (host:port, Settings screen) names, started right away.
	    // onDestroy disconnects it without a null check, so onCreate must create it.
	    if(client == null){
	    	// A value with no ':' leaves server with one element, so server[1] throws. A port that
	    	// is not a number makes parseInt throw NumberFormatException, and the activity fails
	    	// in onCreate.
	    	String[] server = PreferenceManager.getDefaultSharedPreferences(this).getString("settings_vehicle_server", "192.168.1.1:17323").split(":");
	    	client = new CommunicationClient(server[0], Integer.parseInt(server[1]), tts, getResources());
	    	client.start();
	    }
	}
	

	public void onDestroy() {
		super.onDestroy();
		if (D)	Log.e(TAG, "--- ON DESTROY ---");
		// The client holds the same TextToSpeech instance, so it is disconnected before the engine
		// is shut down.
		client.disconnect();
		tts.shutdown();
	}
	
	@Override
	public void updateTalkingTouchView(NavItem item) {
		// Every touch shows the tile title first, whatever command follows.
		Toast t = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
		t.show();
		
		// The four names are distinct, so a touch sends at most one command; an unknown name sends
		// nothing.
		if(item.getName().equals("ew")){
			client.sendTakeBus();
		}
		if(item.getName().equals("aw")){
			client.sendLeaveBus();
		}
		if(item.getName().equals("bird")){
			client.sendBird();
		}
		if(item.getName().equals("ns")){
			client.sendNextStop();
		}
		
		
		
	}


	@Override
	public void onInit(int arg0) {
	    // The status argument is ignored, so the settings are applied even if initialisation
	    // failed.
	    this.tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
	    this.tts.setPitch(0.8F);
        this.tts.setSpeechRate(1.5F);
	}   
	
}
