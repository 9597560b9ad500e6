/*
 * Drives ReaderMessagesActivity against two processes started from stubs/: a debug server whose
 * printed requests are collected line by line, and a reader program that turns a tag number into
 * the 18-byte record the screen's Bluetooth socket carries. setUp points the application at the
 * server and gives the phone a paired reader and sensors; each test then writes records or sensor
 * readings and waits, with Devices.waitFor, for spoken text, console text or server requests.
 * tearDown ends the server, while each test ends its own screen and reader process in finally.
 */
package at.fhj.ways4all.navcom.rfid.avtivities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import at.fhj.ways4all.navcom.Devices;
import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.Touch;
import at.fhj.ways4all.navcom.bluetooth.BluetoothActivity;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.rfid.views.ReaderToListView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live RFID guidance: destination and reader picked as the user taps, tags read by the reader
 * stand-in (stubs/rfidreader) arriving on the Bluetooth socket; positions go to the debug server
 * stand-in (stubs/debug) on this machine, which the setting settings_debug_url points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMessagesActivityTest {

	private Process debugServer;
	/**
	 * Written by the thread that drains the server's output and read by waitFor on the test
	 * thread, hence a list that is safe to share.
	 */
	private final List<String> debugRequests = new CopyOnWriteArrayList<>();
	private NavcomApplication app;
	private BluetoothDevice reader;

	@Before
	public void setUp() throws IOException {
		// the debug server stand-in prints its address, then one line per request it gets
		debugServer = Devices.standIn("stubs/debug/DebugServer.java", "0");
		BufferedReader printed = new BufferedReader(new InputStreamReader(debugServer.getInputStream()));
		// Keeps what follows the last " on " of the server's first line, the address the screen is
		// then told to post to.
		String debugUrl = printed.readLine().replaceAll(".* on ", "");
		// The thread drains the rest of the server's output, so its pipe does not fill up, and
		// turns each printed request into one list entry.
		new Thread(() -> {
			try {
				for (String line; (line = printed.readLine()) != null; ) debugRequests.add(line);
			} catch (IOException e) {
				// the stand-in ended
			}
		}).start();

		app = (NavcomApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// The route texts and tag numbers in the tests belong to station hannover.
		app.setStation("hannover");
		app.setDebugURL(debugUrl);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		reader = adapter.getRemoteDevice("00:07:80:4B:2A:11");
		shadowOf(reader).setName("GAO RFID");
		// Bonding the reader puts it in the picker's paired list, where the first test clicks row
		// 0.
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
		// Adds the sensors before any screen starts, so Devices.feedSensorSample has registered
		// sensors to send to.
		Devices.addPhoneSensors(app);
	}

	@After
	public void tearDown() {
		debugServer.destroy();
	}

	@SuppressWarnings("unchecked")
	private static <V> V content(Activity a) {
		return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Holds the tag to the reader stand-in and passes the record it sends on to the socket. */
	private static void hold(Process gao, OutputStream socket, long tag) throws IOException {
		// The tag number goes to the reader process as one decimal line.
		gao.getOutputStream().write((tag + "\n").getBytes());
		gao.getOutputStream().flush();
		byte[] record = new byte[18];
		InputStream in = gao.getInputStream();
		// A read may return fewer bytes than asked, so the loop reads until all 18 are in; end of
		// stream before that means the process ended.
		for (int n = 0, r; n < record.length; n += r) {
			r = in.read(record, n, record.length - n);
			if (r < 0) throw new EOFException("the reader stand-in ended");
		}
		socket.write(record);
		socket.flush();
	}

	@Test
	public void tagsReadInOrderGiveTheNextDirectionAndATagOffTheRouteIsTold() throws Exception {
		ReaderActivity destinations = Robolectric.buildActivity(ReaderActivity.class).setup().get();
		ReaderToListView list = content(destinations);
		ListItem destination = app.getListitemsRouteTo().get(0);
		// Double tapping the first destination row stores its id as the reader target in the
		// application and starts the messages screen.
		Touch.doubleTap(list, Touch.row(list, 0));
		assertEquals(destination.getId(), app.getTagReaderToId());

		Intent next = shadowOf(destinations).getNextStartedActivity();
		ActivityController<ReaderMessagesActivity> screen = Robolectric.buildActivity(ReaderMessagesActivity.class, next).setup();
		ReaderMessagesActivity messages = screen.get();
		// The last TextToSpeech created belongs to the screen just set up.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		TextView console = messages.findViewById(R.id.rfid_incoming);

		// menu "bluetooth" opens the device list; the reader is picked from the paired devices
		shadowOf(messages).clickMenuItem(R.id.bluetooth);
		// The bluetooth menu item asks BluetoothActivity for a result; the picker is built from
		// that request's intent.
		Intent pick = shadowOf(messages).getNextStartedActivityForResult().intent;
		ActivityController<BluetoothActivity> picker = Robolectric.buildActivity(BluetoothActivity.class, pick).setup();
		ListView paired = picker.get().findViewById(R.id.bluetooth_paired_devices);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		// Hands the picked address back; the screen must connect, show the bt_title_connected_to
		// toast with the device name and save the address in the application.
		shadowOf(messages).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		String connected = messages.getString(R.string.bt_title_connected_to, "GAO RFID");
		Devices.waitFor("connection to the reader", () -> connected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reader.getAddress(), app.getBluetoothDevice());

		// The UUID_SECURE socket the screen connected with; records written to its feeder are what
		// the screen reads.
		OutputStream socket = shadowOf(reader.createRfcommSocketToServiceRecord(IConstants.UUID_SECURE)).getInputStreamFeeder();
		Process gao = Devices.standIn("stubs/rfidreader/GaoReader.java");
		try {
			// the route to the ticket office from tag "9": 9, 8, 7, 6, Ticket
			hold(gao, socket, 173676264L);
			// The first tag read calculates the route; the console shows the read and then one
			// line per step, and the first step is spoken.
			Devices.waitFor("route on the console", () -> console.getText().toString().startsWith("GAO RFID: 173676264"));
			assertEquals("GAO RFID: 173676264\n9 - Start - In 3,0 Meter rechts\n8  - In 2,0 Meter rechts\n"
					+ "7  - In 1,0 Meter rechts\n6 - rechts - In 1,0 Meter Ziel erreicht\nTicket Ziel erreicht",
					console.getText().toString());
			assertEquals("9 - Start - In 3,0 Meter rechts", shadowOf(tts).getLastSpokenText());

			// Each further tag on the route speaks the next step; by the second tag the debug
			// server must have received a reset.
			hold(gao, socket, 173675797L);
			Devices.waitFor("next direction", () -> "8  - In 2,0 Meter rechts".equals(shadowOf(tts).getLastSpokenText()));
			Devices.waitFor("reset at the debug server", () -> debugRequests.contains("reset"));
			hold(gao, socket, 173675806L);
			Devices.waitFor("next direction", () -> "7  - In 1,0 Meter rechts".equals(shadowOf(tts).getLastSpokenText()));

			// tag "15" is not on the route
			hold(gao, socket, 173676492L);
			// A tag not on the route makes the screen speak the turn-around notice, and the
			// console then starts with that read and the new route from tag 15.
			Devices.waitFor("off-route notice",
					() -> "Bitte umdrehen, Route wurde neu berechnet!".equals(shadowOf(tts).getLastSpokenText()));
			assertTrue(console.getText().toString().startsWith("GAO RFID: 173676492\n15"));
		} finally {
			gao.destroy();
			// Runs the rest of the lifecycle, pause then stop then destroy, so the screen can
			// release its link and positioning.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void aTagRecordSplitOverTwoReadsIsNoTagOffTheRoute() throws Exception {
		// Target and reader address are set beforehand, so the screen connects on start without
		// the picker.
		app.setTagReaderToId(173674418L);
		app.setBluetoothDevice(reader.getAddress());
		ActivityController<ReaderMessagesActivity> screen = Robolectric.buildActivity(ReaderMessagesActivity.class).setup();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		String connected = screen.get().getString(R.string.bt_title_connected_to, "GAO RFID");
		Devices.waitFor("connection to the reader", () -> connected.equals(ShadowToast.getTextOfLatestToast()));
		BluetoothSocket link = reader.createRfcommSocketToServiceRecord(IConstants.UUID_SECURE);
		OutputStream socket = shadowOf(link).getInputStreamFeeder();
		try {
			socket.write("E8165A0A00000000\r\n".getBytes());
			socket.flush();
			Devices.waitFor("route", () -> "9 - Start - In 3,0 Meter rechts".equals(shadowOf(tts).getLastSpokenText()));
			// the record of tag "8" comes in two reads
			byte[] record = "15155A0A00000000\r\n".getBytes();
			socket.write(record, 0, 7);
			socket.flush();
			// available() of 0 means the screen has consumed the 7-byte piece, so the other 11
			// bytes arrive as a second read.
			Devices.waitFor("first piece read", () -> {
				try {
					return link.getInputStream().available() == 0;
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			});
			socket.write(record, 7, 11);
			socket.flush();
			Devices.waitFor("next direction", () -> "8  - In 2,0 Meter rechts".equals(shadowOf(tts).getLastSpokenText()));
			// The split record must be joined into tag 8, never taken as a tag off the route.
			assertFalse(shadowOf(tts).getSpokenTextList().contains("Bitte umdrehen, Route wurde neu berechnet!"));
		} finally {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void positioningStartsWithTheScreenAndEachPositionGoesToTheDebugServer() throws Exception {
		app.setTagReaderToId(173674418L);
		ActivityController<ReaderMessagesActivity> screen = Robolectric.buildActivity(ReaderMessagesActivity.class).setup();
		TextView console = screen.get().findViewById(R.id.rfid_incoming);
		try {
			// The screen is itself the PositionConsumer; feedSensorSample waits until positioning
			// reaches it, then sends the whole sample.
			Devices.feedSensorSample(screen.get(), screen.get());
			Devices.waitFor("the last position on the console", () -> console.getText().toString().contains("Y=3.6m"));
			// Each position is also posted to the debug server, which prints the last one, y 3.60
			// m, as a point line.
			Devices.waitFor("the last point at the debug server", () -> debugRequests.stream().anyMatch(p -> p.matches("point \\d+: x=0.00m y=3.60m")));
			// each position once, with its own time and coordinates, in order
			assertEquals("\n\nStarting new AIONAVmobile positioning...\n(1) Please hold still during initialization until first position appears."
					+ "\n(2) Then walk and point the device into walking direction.\n\nPOS Time: 0s X=0m Y=0m\nPOS Time: 1.18s X=0m Y=0.9m"
					+ "\nPOS Time: 1.88s X=0m Y=1.8m\nPOS Time: 2.58s X=0m Y=2.7m\nPOS Time: 3.28s X=0m Y=3.6m", console.getText().toString());
		} finally {
			screen.pause().stop().destroy();
		}
	}
}
