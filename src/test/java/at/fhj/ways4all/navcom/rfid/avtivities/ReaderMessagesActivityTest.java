package at.fhj.ways4all.navcom.rfid.avtivities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live RFID guidance: destination and reader picked as the user taps, tags read by the reader
 * stand-in (stubs/rfidreader) arriving on the Bluetooth socket; positions go to the debug server,
 * a small HTTP server on this machine that the setting settings_debug_url points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMessagesActivityTest {

	private HttpServer debugServer;
	private final List<String> debugRequests = new CopyOnWriteArrayList<>();
	private NavcomApplication app;
	private BluetoothDevice reader;

	@Before
	public void setUp() throws IOException {
		debugServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		debugServer.createContext("/", exchange -> {
			debugRequests.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		debugServer.start();

		app = (NavcomApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		app.setStation("hannover");
		app.setDebugURL("http://127.0.0.1:" + debugServer.getAddress().getPort() + "/");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		reader = adapter.getRemoteDevice("00:07:80:4B:2A:11");
		shadowOf(reader).setName("GAO RFID");
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
		Devices.addPhoneSensors(app);
	}

	@After
	public void tearDown() {
		debugServer.stop(0);
	}

	@SuppressWarnings("unchecked")
	private static <V> V content(Activity a) {
		return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Holds the tag to the reader stand-in and passes the record it sends on to the socket. */
	private static void hold(Process gao, OutputStream socket, long tag) throws IOException {
		gao.getOutputStream().write((tag + "\n").getBytes());
		gao.getOutputStream().flush();
		byte[] record = new byte[18];
		InputStream in = gao.getInputStream();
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
		Touch.doubleTap(list, Touch.row(list, 0));
		assertEquals(destination.getId(), app.getTagReaderToId());

		Intent next = shadowOf(destinations).getNextStartedActivity();
		ActivityController<ReaderMessagesActivity> screen = Robolectric.buildActivity(ReaderMessagesActivity.class, next).setup();
		ReaderMessagesActivity messages = screen.get();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		TextView console = messages.findViewById(R.id.rfid_incoming);

		// menu "bluetooth" opens the device list; the reader is picked from the paired devices
		shadowOf(messages).clickMenuItem(R.id.bluetooth);
		Intent pick = shadowOf(messages).getNextStartedActivityForResult().intent;
		ActivityController<BluetoothActivity> picker = Robolectric.buildActivity(BluetoothActivity.class, pick).setup();
		ListView paired = picker.get().findViewById(R.id.bluetooth_paired_devices);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		shadowOf(messages).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		String connected = messages.getString(R.string.bt_title_connected_to, "GAO RFID");
		Devices.waitFor("connection to the reader", () -> connected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reader.getAddress(), app.getBluetoothDevice());

		OutputStream socket = shadowOf(reader.createRfcommSocketToServiceRecord(IConstants.UUID_SECURE)).getInputStreamFeeder();
		Process gao = Devices.standIn("stubs/rfidreader/GaoReader.java");
		try {
			// the route to the ticket office from tag "9": 9, 8, 7, 6, Ticket
			hold(gao, socket, 173676264L);
			Devices.waitFor("route on the console", () -> console.getText().toString().startsWith("GAO RFID: 173676264"));
			assertEquals("GAO RFID: 173676264\n9 - Start - In 3,0 Meter rechts\n8  - In 2,0 Meter rechts\n"
					+ "7  - In 1,0 Meter rechts\n6 - rechts - In 1,0 Meter Ziel erreicht\nTicket Ziel erreicht",
					console.getText().toString());
			assertEquals("9 - Start - In 3,0 Meter rechts", shadowOf(tts).getLastSpokenText());

			hold(gao, socket, 173675797L);
			Devices.waitFor("next direction", () -> "8  - In 2,0 Meter rechts".equals(shadowOf(tts).getLastSpokenText()));
			assertTrue(debugRequests.contains("/reset"));
			hold(gao, socket, 173675806L);
			Devices.waitFor("next direction", () -> "7  - In 1,0 Meter rechts".equals(shadowOf(tts).getLastSpokenText()));

			// tag "15" is not on the route
			hold(gao, socket, 173676492L);
			Devices.waitFor("off-route notice",
					() -> "Bitte umdrehen, Route wurde neu berechnet!".equals(shadowOf(tts).getLastSpokenText()));
			assertTrue(console.getText().toString().startsWith("GAO RFID: 173676492\n15"));
		} finally {
			gao.destroy();
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void positioningStartsWithTheScreenAndEachPositionGoesToTheDebugServer() throws Exception {
		app.setTagReaderToId(173674418L);
		ActivityController<ReaderMessagesActivity> screen = Robolectric.buildActivity(ReaderMessagesActivity.class).setup();
		TextView console = screen.get().findViewById(R.id.rfid_incoming);
		try {
			Devices.feedSensorSample(screen.get());
			Devices.waitFor("a position on the console", () -> console.getText().toString().contains("POS Time: "));
			Devices.waitFor("a point at the debug server", () -> debugRequests.stream().anyMatch(p -> p.startsWith("/point;")));
			assertTrue(console.getText().toString().contains("Starting new AIONAVmobile positioning..."));
		} finally {
			screen.pause().stop().destroy();
		}
	}
}
