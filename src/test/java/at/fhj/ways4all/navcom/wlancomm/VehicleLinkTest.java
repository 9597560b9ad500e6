/*
 * Covers the Wi-Fi link to a vehicle in two tests. The first starts a vehicle server process,
 * stores its address through the Settings screen, feeds fake scan results to the network list, and
 * joins the one network the list keeps. It then double-taps each request tile of the active-link
 * screen and waits until the expected reply shows up in the text-to-speech shadow. The second
 * plays the vehicle itself on a loopback ServerSocket to check that CommunicationClient answers a
 * heartbeat without speaking it and closes after disconnect, and that the LifeThread watchdog ends
 * later.
 */
package at.fhj.ways4all.navcom.wlancomm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTextToSpeech;

import at.fhj.ways4all.navcom.Devices;
import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.SettingsActivity;
import at.fhj.ways4all.navcom.Touch;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;
import at.fhj.ways4all.navcom.wlancomm.activities.WLANActiveActivity;
import at.fhj.ways4all.navcom.wlancomm.activities.WLANActivity;
import at.fhj.ways4all.navcom.wlancomm.activities.WLANListActivity;
import at.fhj.ways4all.navcom.wlancomm.views.WLANListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vehicle link: the vehicle's access point found by a Wi-Fi scan and joined, then the requests
 * to the vehicle server. The server is the stand-in stubs/vehicle/VehicleServer.java on this
 * machine, which the setting settings_vehicle_server (Settings screen) points at.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleLinkTest {

	/**
	 * Root view of the activity, cast unchecked to whatever the caller assigns it to.
	 */
	@SuppressWarnings("unchecked")
	private static <V> V content(Activity a) {
		return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Everything the shadowed engine was asked to speak, in order; the tests check membership, not
	 * position.
	 */
	private static List<String> spoken(TextToSpeech tts) {
		return shadowOf(tts).getSpokenTextList();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void vehicleFoundAndJoinedAndEachRequestIsAnsweredAndSpoken() throws Exception {
		NavcomApplication app = (NavcomApplication) RuntimeEnvironment.getApplication();
		// Launches the server with these arguments; the finally block destroys it even when an
		// assertion fails.
		Process vehicle = Devices.standIn("stubs/vehicle/VehicleServer.java", "0", "1", "Jakominiplatz", "Hauptbahnhof");
		try {
			// The greedy pattern removes everything up to the last " on ", leaving the address
			// printed at the end of the first line.
			String address = Devices.firstLine(vehicle).replaceAll(".* on ", "");
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			((EditTextPreference) settings.findPreference("settings_vehicle_server")).setText(address);
			// setText persists the preference; the back press leaves Settings as a user would.
			settings.onBackPressed();

			WLANActivity start = Robolectric.buildActivity(WLANActivity.class).setup().get();
			AbstractTalkingTouchView startView = content(start);
			// The top-left tile opens the network list for a result, and that intent is reused to
			// build the list activity.
			Touch.doubleTap(startView, startView.getNavItemTopLeft().getArea());
			Intent search = shadowOf(start).getNextStartedActivityForResult().intent;
			WLANListActivity list = Robolectric.buildActivity(WLANListActivity.class, search).setup().get();

			// the scan finds the vehicle and a network of no vehicle; while scanning, every result
			// starts the next scan, so the looper runs one task at a time here
			WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			// Two results: the vehicle's open network and an encrypted network, which the list
			// must drop, as the size check below requires.
			shadowOf(wifi).setScanResults(Arrays.asList(
					ShadowScanResult.newInstance("NAVCOM_Bus_4", "02:00:00:00:04:01", "", -50, 2412),
					ShadowScanResult.newInstance("Cafe", "02:00:00:00:09:01", "[WPA2-PSK]", -60, 2437)));
			// The broadcast makes the app's receiver read the scan results set just above.
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// Runs main-looper tasks one at a time, at most 20, until the first entry's name no
			// longer starts with kein.
			for (int i = 0; i < 20 && app.getListitemsWLAN().get(0).getName().startsWith("kein"); i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			List<ListItem> vehicles = app.getListitemsWLAN();
			assertEquals(1, vehicles.size());
			assertEquals("wifi NAVCOM_Bus_4", vehicles.get(0).getName());

			// the next frame lays the new list out (Robolectric draws no frames by itself)
			WLANListView listView = content(list);
			// draw needs a real canvas; a bitmap of the view's own size gives one, and a zero
			// width or height would make createBitmap throw.
			listView.draw(new Canvas(Bitmap.createBitmap(listView.getWidth(), listView.getHeight(), Bitmap.Config.ARGB_8888)));
			// The entry's area is only valid after the layout done by the draw above.
			Touch.doubleTap(listView, vehicles.get(0).getArea());
			// The network last enabled must be the configuration for this SSID, which
			// WifiConfiguration stores in double quotes.
			assertEquals("\"NAVCOM_Bus_4\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
			Intent active = shadowOf(list).getNextStartedActivityForResult().intent;
			assertEquals(WLANActiveActivity.class.getName(), active.getComponent().getClassName());

			// The controller is kept so the activity can be paused, stopped and destroyed at the
			// end.
			ActivityController<WLANActiveActivity> link = Robolectric.buildActivity(WLANActiveActivity.class, active).setup();
			// The engine the active screen created is the last one constructed, so its spoken list
			// is the one to watch.
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			Devices.waitFor("link to the vehicle",
					() -> spoken(tts).contains(app.getString(R.string.wlan_connection_established)));
			AbstractTalkingTouchView buttons = content(link.get());
			// Each row pairs a tile with the text its answer must make the engine speak; the
			// bottom-left answer also carries the next stop sent by the server.
			Object[][] requests = {
					{ buttons.getNavItemTopLeft(), app.getString(R.string.wlan_bus_take_ack) },
					{ buttons.getNavItemTopRight(), app.getString(R.string.wlan_bus_bird_ack) },
					{ buttons.getNavItemBottomLeft(), app.getString(R.string.wlan_bus_next_stop_info)
							+ " NH-Jakominiplatz (Halt angefordert)" },
					{ buttons.getNavItemBottomRight(), app.getString(R.string.wlan_bus_leave_ack) } };
			for (Object[] request : requests) {
				Touch.doubleTap(buttons, ((NavItem) request[0]).getArea());
				// Waiting for each answer before the next tap keeps the requests one at a time.
				Devices.waitFor("answer " + request[1], () -> spoken(tts).contains(request[1]));
			}
			assertTrue(spoken(tts).contains(app.getString(R.string.wlan_bus_take)));
			assertTrue(spoken(tts).contains("Bestätigt"));
			// Ends the active screen's lifecycle while the server is still running.
			link.pause().stop().destroy();
		} finally {
			vehicle.destroy();
		}
	}

	@Test
	public void aHeartbeatIsAnsweredAndNotSpoken() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 1 suffices for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TextToSpeech tts = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
			// The client gets host, port, speech engine and resources, and runs as its own thread
			// once started.
			CommunicationClient client = new CommunicationClient("127.0.0.1", server.getLocalPort(), tts,
					RuntimeEnvironment.getApplication().getResources());
			client.start();
			try (Socket vehicle = server.accept()) {
				// A five-second read timeout makes a missing answer fail the test instead of
				// hanging it.
				vehicle.setSoTimeout(5000);
				PrintWriter out = new PrintWriter(vehicle.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(vehicle.getInputStream()));
				// A heartbeat frame; the client must answer <HB-A> followed by a line end, and
				// must not speak it.
				out.print("<HB-17>");
				out.flush();
				assertEquals("<HB-A>", in.readLine());
				// after disconnect the client stops at the next character and closes the link
				client.disconnect();
				out.print("<");
				out.flush();
				// null means the client closed its end of the socket after the disconnect.
				assertEquals(null, in.readLine());
			}
			// Waits at most five seconds for the client thread to end.
			client.join(5000);
			// Only the connection message may have been spoken, which proves the heartbeat stayed
			// silent.
			assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(R.string.wlan_connection_established)),
					spoken(tts));
		}
		// the heartbeat watchdog ends once no heartbeat came for more than five seconds
		LifeThread.getInstance().join(10000);
		// The ten-second join leaves room for the five-second silence the watchdog waits for.
		assertFalse(LifeThread.getInstance().isAlive());
	}
}
