/*
 * A singleton thread that drives the wifi radio to find and join the vehicle's network. The
 * constructor registers a WifiReceiver for scan-result and network-state broadcasts. While doScan
 * is set, each broadcast stores the results, refreshes the activity, advances the not-found
 * counter and starts another scan, so scanning repeats on its own. getAvailableSSIDs() filters
 * results to unique wanted names. connect() stops scanning, joins an open network, speaks the
 * outcome and restarts the LifeThread watchdog if it had stopped. setActivity() must be called
 * before broadcasts arrive, because the receiver calls the activity without checking for null.
 */
package at.fhj.ways4all.navcom.wlancomm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.speech.tts.TextToSpeech;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.wlancomm.activities.WLANListActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiThread extends Thread {

	private static WifiThread instance;
	protected List<ScanResult> wifiList;
	protected Context context;
	protected WifiManager wm;
	protected BroadcastReceiver br;
	protected WLANListActivity activity;
	protected WifiReceiver receiverWifi;
	protected IntentFilter intentFilter;
	/**
	 * -1 means no not-found period has started. Otherwise it counts the "vehicle not found"
	 * announcements made so far.
	 */
	protected long waitingCounter = -1;
	/**
	 * Seconds between not-found announcements. It becomes 30 after the third announcement and is
	 * not reset by startScan().
	 */
	protected long waitingTime = 15;
	protected Date startTime;
	protected Date lastChange;
	private List<String> wantedSSIDs = new ArrayList<String>();

	private TextToSpeech tts = null;

	protected Resources resources;

	private WifiThread(WifiManager wm, Context context, TextToSpeech tts,
			Resources resources) {
		this.wm = wm;
		this.tts = tts;
		this.resources = resources;
		receiverWifi = new WifiReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		context.registerReceiver(receiverWifi, intentFilter);
	}

	public static WifiThread getInstance(WifiManager wm, Context context,
			TextToSpeech tts, Resources resources) {
		if (instance == null) {
			instance = new WifiThread(wm, context, tts, resources);
			instance.start();
		}
		// The speech engine is swapped on every call, while the other arguments take effect only
		// on the first call.
		instance.tts = tts;
		return instance;
	}

	public static WifiThread getInstance() {
		if (instance == null) {
			return null;
		}
		return instance;
	}

	public void setActivity(WLANListActivity a) {
		this.activity = a;
	}

	public boolean disable() {
		if (wm.isWifiEnabled()) {
			try {
				wm.setWifiEnabled(false);
				sleep(500);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public boolean enable() {
		if (!wm.isWifiEnabled()) {
			// Blocks, retrying every 500 ms, until the wifi reports enabled; returns false if
			// the wifi cannot be enabled or an exception occurs.
			while (!wm.isWifiEnabled()) {
				try {
					if (!wm.setWifiEnabled(true)) {
						return false;
					}
					sleep(500);
				} catch (Exception e) {
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean isConnected() {
		try {
			WifiInfo info = wm.getConnectionInfo();
			// Any state other than COMPLETED means not connected. Otherwise any non-empty SSID
			// counts, and exceptions give false.
			if(info.getSupplicantState() != SupplicantState.COMPLETED){
				return false;
			}
			// The status check above returned false for any state other than COMPLETED. Here any
			// non-empty SSID counts as connected, and any exception gives false.
			return info.getSSID().length() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Ignores the results of disable() and enable() and always returns true.
	 */
	public boolean reenable() {
		disable();
		enable();
		return true;
	}

	public boolean disconnect() {
		stopScan();
		return disable();
	}

	public List<String> getAvailableSSIDs() {
		List<String> SSIDs = new ArrayList<String>();
		// wifiList is filled only by the receiver, so calling this before the first scan result
		// throws.
		if (wifiList.size() > 0) {
			for (ScanResult sr : wifiList) {
				// Several access points sharing an SSID show up only once.
				boolean checkDouble = true;
				for (String item : SSIDs) {
					if (item.equals(sr.SSID)) {
						checkDouble = false;
					}
				}

				boolean checkWanted = false;

				for (String wanted : wantedSSIDs) {
					if (wanted.toLowerCase().equals(sr.SSID.toLowerCase())) {
						checkWanted = true;
					}
				}

				// Any SSID containing "navcom", in any letter case, is accepted even when it is
				// not in wantedSSIDs.
				if (sr.SSID.toLowerCase().contains("navcom")) {
					checkWanted = true;
				}

				if (checkDouble && checkWanted) {
					SSIDs.add(sr.SSID);
				}
			}
			return SSIDs;
		}
		return SSIDs;
	}

	/**
	 * Runs on each broadcast while scanning finds nothing. With waitingTime 15, the first
	 * broadcast sets the start time. An announcement follows once the elapsed seconds exceed 0,
	 * then 15, then 30. The third one also raises waitingTime to 30, stops scanning and asks the
	 * user. After startScan() the thresholds become 0, 30 and 60.
	 */
	public void updateCounter() {
		if (receiverWifi.doScan && getAvailableSSIDs().size() == 0) {
			Date now = new Date(System.currentTimeMillis());
			if (waitingCounter == -1) {
				waitingCounter = 0;
				startTime = now;
			}
			lastChange = now;

			long diffInSeconds = (lastChange.getTime() - startTime.getTime()) / 1000;
			if (diffInSeconds > waitingCounter * waitingTime) {
				waitingCounter++;
				if (waitingCounter > 2) {
					waitingTime = 30;
				}
				tts.speak(
						resources.getString(R.string.wlan_vehicle_not_found),
						TextToSpeech.QUEUE_ADD, null);
				if (waitingCounter > 2) {
					stopScan();
					waitingCounter = -1;
					activity.askUserForScanAgain();
				} else {
					tts.speak(
							resources.getString(R.string.wlan_search_continue),
							TextToSpeech.QUEUE_ADD, null);
				}
			}
		}
	}

	class WifiReceiver extends BroadcastReceiver {

		protected boolean doScan = true;
		StringBuilder sb = new StringBuilder();

		public void onReceive(Context c, Intent intent) {

			sb = new StringBuilder();
			if (doScan) {
				wifiList = wm.getScanResults();

				activity.update();
				getAvailableSSIDs();
				updateCounter();

				// Starting the next scan here is what keeps the scan loop running until stopScan()
				// clears doScan.
				wm.startScan();
			}
		}
	}

	public List<ScanResult> getWifiList() {
		return wifiList;
	}

	public void stopScan() {
		// Only clears the flag, so later broadcasts are ignored and no further scan is started.
		receiverWifi.doScan = false;
	}

	public void startScan() {
		// Resetting the counter makes updateCounter start a new not-found period with a new start
		// time.
		waitingCounter = -1;
		receiverWifi.doScan = true;
		wm.startScan();
	}

	public boolean connect(String ssid) {
		stopScan();
		WifiConfiguration wc = new WifiConfiguration();

		ScanResult wifi = null;
		// If several results share the SSID, the last one found supplies the BSSID.
		for (ScanResult sr : wifiList) {
			if (sr.SSID.equals(ssid)) {
				wifi = sr;
			}
		}

		if (wifi == null) {
			return false;
		}

		boolean connect = false;
		wc.BSSID = wifi.BSSID;
		// The Android wifi API expects the SSID wrapped in double quotes. The settings below
		// configure an open network without a key.
		wc.SSID = ("\"" + wifi.SSID + "\"");
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		wc.status = WifiConfiguration.Status.ENABLED;

		// If updating fails with -1, the configuration is added as a new network.
		int newId = wm.updateNetwork(wc);
		if (newId == -1) {
			newId = wm.addNetwork(wc);
		}

		// A true second argument makes the radio connect to this network and disables the other
		// configured ones.
		connect = wm.enableNetwork(newId, true);
		if (!connect) {
			// Scanning resumes after a failed attempt so the vehicle can be looked for again.
			this.startScan();
		}
		if (connect)
			tts.speak(
					resources.getString(R.string.wlan_route_connected),
					TextToSpeech.QUEUE_ADD, null);
		else {
			tts.speak(
					resources
							.getString(R.string.wlan_route_no_connecton_possible),
					TextToSpeech.QUEUE_ADD, null);
		}
		// The first getInstance() call starts the watchdog. If it has already stopped after a
		// missed heartbeat, restart() replaces it with a fresh thread.
		if (!LifeThread.getInstance().isRunning()) {
			LifeThread.getInstance().restart();
		}
		return connect;
	}
}
