/*
 * Lists nearby networks as touch tiles and connects to the one touched. The list starts with a
 * single placeholder, and update rebuilds it from the WifiThread's SSIDs. The view and the
 * NavcomApplication copy are replaced, with a spoken message, only when the set of names changes.
 * A "wifi " item connects and opens WLANActiveActivity, while the placeholder triggers a new scan.
 * Returning from the active screen or from the scan-again prompt closes this list and disconnects
 * wifi.
 */
package at.fhj.ways4all.navcom.wlancomm.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.IRouting;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchListViewListener;
import at.fhj.ways4all.navcom.wlancomm.WifiThread;
import at.fhj.ways4all.navcom.wlancomm.views.WLANListView;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class WLANListActivity extends Activity implements IConstants, IRouting, OnInitListener,
		TalkingTouchListViewListener {

	/**
	 * Current items, also stored in NavcomApplication. Before the first change it holds only the
	 * placeholder with id 0.
	 */
	protected Vector<ListItem> list = null;
	/**
	 * Set to true in onStart.
	 */
	protected boolean running = false;
	protected HashMap<String, String> wifiMap = new HashMap<String, String>();
	

	private static final String TAG = "WLANListActivity";
	private static final boolean D = true;
	private TextToSpeech tts;
	private WLANListView view;
	protected WifiThread wifi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)	Log.e(TAG, "++ ON CREATE ++");

		// Placeholder shown until a scan differs; names starting with "kein" make
		// updateTalkingTouchView rescan.
		this.list = new Vector<ListItem>();
		ListItem li = new ListItem();
		li.setId(0);
		li.setName("kein wlan");
		li.setTitle("kein wlan");
		this.list.add(li);
		
		// Created before getInstance because the engine is passed into the WifiThread.
		if (this.tts == null) {
            this.tts = new TextToSpeech(this.getBaseContext(), this);
        }
		
		wifi = WifiThread.getInstance((WifiManager) getSystemService(WIFI_SERVICE), getApplicationContext(), tts, getResources());
		// Registers this activity with the WifiThread.
		wifi.setActivity(this);
		if (wifi.isConnected())
			wifi.reenable();
		else
			wifi.enable();

		((NavcomApplication) this.getApplicationContext()).setListitemsWLAN(this.list);

		this.view = new WLANListView(this);

		setContentView(this.view);
		this.view.requestFocus();
		this.view.addTalkingTouchViewListener(this);
		// The scan starts only after the view and its listener are in place.
		wifi.startScan();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.running = true;
	}

	public void update() {

		Vector<ListItem> listNew = new Vector<ListItem>();
		List<String> SSIDs = wifi.getAvailableSSIDs();

		int i = 0;
		for (String SSID : SSIDs) {
			ListItem li = new ListItem();
			// Pre-increment numbers scanned items from 1, after the placeholder's 0.
			li.setId(++i);
			li.setName("wifi " + SSID);
			li.setTitle(SSID.replace("_", " ").replace("NAVCOM", ""));
			listNew.add(li);
		}

		// update UI/model if list is different
		if (compareList(this.list, listNew)) {
			this.list = listNew;
			((NavcomApplication) this.getApplicationContext()).setListitemsWLAN(this.list);
			this.view.updateItems(this.list);
			
			if(list.size() > 0)
				this.tts.speak(getResources().getString(R.string.wlan_vehicle_found), TextToSpeech.QUEUE_ADD, null);
			else
				this.tts.speak(getResources().getString(R.string.wlan_vehicle_not_found), TextToSpeech.QUEUE_ADD, null);

		}

	}

	// returns true if one list contains a name the other one lacks
	private boolean compareList(Vector<ListItem> list, Vector<ListItem> listNew) {

		// Only names are compared, in both directions, so order, ids, titles and duplicates are
		// ignored. [a,b] against [b,a] is false, and [a] against [a,b] is true from the second
		// loop.
		for (ListItem i1 : list) {
			boolean value = true;
			for (ListItem i2 : listNew) {
				if (i1.getName().equals(i2.getName()))
					value = false;
			}
			if (value)
				return true;
		}

		for (ListItem i1 : listNew) {
			boolean value = true;
			for (ListItem i2 : list) {
				if (i1.getName().equals(i2.getName()))
					value = false;
			}
			if (value) {
				return true;
			}
		}
		return false;
	}

	protected void connect(String ssid) {

		wifi.reenable();
		tts.speak(getResources().getString(R.string.wlan_connection_establish),TextToSpeech.QUEUE_ADD, null);
		// When connect returns false, nothing further happens and the user gets no spoken result.
		boolean enabled = wifi.connect(ssid);
		if (enabled) {
			// Blocks the calling thread for one second before the active screen is opened.
			wait(1000);
			Intent i = new Intent();
			i.setClass(this, WLANActiveActivity.class);
			// The WLANCOMM request code makes onActivityResult close this list when the active
			// screen returns.
			startActivityForResult(i, INTENT_REQUEST_TAGLIST_WLANCOMM);
		}

	}

	@Override
	public void updateTalkingTouchView(ListItem item) {

		// Three outcomes: "wifi " names connect, "kein" names rescan and then finish, and any
		// other name just finishes.
		if (item.getName().startsWith("wifi")) {
			// connect
			Toast t = Toast.makeText(getApplicationContext(),getResources().getString(R.string.wlan_connection_wifi_connect), Toast.LENGTH_LONG);
			t.show();
			// replace removes every occurrence of "wifi ", for example "wifi home" becomes "home".
			connect(item.getName().replace("wifi ", ""));
		} else {
			if (item.getName().startsWith("kein")) {
				// update
				Toast t = Toast.makeText(getApplicationContext(),getResources().getString(R.string.wlan_connection_wifi_searching), Toast.LENGTH_LONG);
				t.show();
				wifi.startScan();
			}
			// The rescan has already been started when the activity closes here.
			finish();
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the active screen or the scan-again prompt closes this list and drops the
		// wifi reference.
		if (requestCode == INTENT_REQUEST_TAGLIST_WLANASK || requestCode == INTENT_REQUEST_TAGLIST_WLANCOMM) {
			finish();
			// finish does not stop this method, so the disconnect and clearing still run.
			wifi.disconnect();
			wifi = null;
		}
	}

	@Override
	public void onInit(int arg0) {
		this.tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
		this.tts.setPitch(0.8F);
		this.tts.setSpeechRate(1.5F);
		// Announces the screen once the engine is ready; onResume repeats it on each return to
		// this screen.
		this.tts.speak(getResources().getString(R.string.wlan_vehicle_list),TextToSpeech.QUEUE_ADD, null);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        this.tts.speak(getResources().getString(R.string.wlan_vehicle_list),TextToSpeech.QUEUE_ADD, null);
    }

	@Override
	protected void onDestroy() {
		if (this.tts != null) {
			this.tts.shutdown();
		}
		super.onDestroy();
	}
	
	
	/**
	 * wait(int) overloads Object.wait(long) rather than overriding it, and the int literal in
	 * connect selects this one. An interrupt is printed and ends the sleep early.
	 */
	private void wait(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Opened with the WLANASK code, so the prompt's return closes this list.
	 */
	public void askUserForScanAgain(){
		Intent i = new Intent();
		i.setClass(this, WLANScanAgainActivity.class);
		startActivityForResult(i, INTENT_REQUEST_TAGLIST_WLANASK);
	}
	
	
	
}
