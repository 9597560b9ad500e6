/*
 * Checks what BluetoothService tells its Handler: the connected device's name, each read as its
 * own MESSAGE_READ holding exactly the bytes read, and a toast plus a return to STATE_LISTEN when
 * the link is lost or cannot be opened. setUp collects every message the handler gets into a list;
 * the tests wait with Devices.waitFor, which idles the main looper, and filter that list by what.
 * A third test checks RFIDParser alone on a record split across two reads.
 */
package at.fhj.ways4all.navcom.common.services;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.fhj.ways4all.navcom.Devices;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.tools.RFIDParser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The handler contract of the Bluetooth link that ReaderMessagesActivity relies on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest implements IConstants {

	/**
	 * The handler runs when Devices.waitFor idles the main looper from the test thread, so the
	 * list is filled and read on the same thread.
	 */
	private final List<Message> messages = new ArrayList<>();
	private BluetoothService service;
	private BluetoothDevice reader;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		reader = adapter.getRemoteDevice("00:07:80:4B:2A:11");
		shadowOf(reader).setName("GAO RFID");
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// after handleMessage returns and clears its fields.
				messages.add(Message.obtain(msg));
			}
		};
		service = new BluetoothService(RuntimeEnvironment.getApplication(), handler);
	}

	private List<Message> of(int what) {
		List<Message> found = new ArrayList<>();
		for (Message m : messages) {
			if (m.what == what) found.add(m);
		}
		return found;
	}

	/** The state the handler was told last. */
	private int toldState() {
		List<Message> states = of(MESSAGE_STATE_CHANGE);
		// Returns -1 while no state change has been told, a value that matches none of the states
		// the tests wait for.
		return states.isEmpty() ? -1 : states.get(states.size() - 1).arg1;
	}

	@Test
	public void eachReadCarriesExactlyTheBytesReadAndALostLinkIsTold() throws IOException {
		// The second argument asks for a secure link, which is why the socket fed below is the one
		// for UUID_SECURE.
		service.connect(reader, true);
		Devices.waitFor("connection", () -> toldState() == STATE_CONNECTED);
		assertEquals("GAO RFID", of(MESSAGE_DEVICE_NAME).get(0).getData().getString("device_name"));

		// a tag record that arrives in two pieces
		byte[] record = "E8165A0A00000000\r\n".getBytes();
		// The test relies on this call giving the socket the service connected with for the same
		// UUID; bytes written to its feeder are what the service's read loop receives.
		OutputStream socket = shadowOf(reader.createRfcommSocketToServiceRecord(UUID_SECURE)).getInputStreamFeeder();
		socket.write(record, 0, 7);
		socket.flush();
		// Waiting until the first piece is handled before writing the second makes the service see
		// two separate reads; written together they could arrive as one.
		Devices.waitFor("first read", () -> of(MESSAGE_READ).size() == 1);
		socket.write(record, 7, 11);
		socket.flush();
		Devices.waitFor("second read", () -> of(MESSAGE_READ).size() == 2);

		byte[] first = (byte[]) of(MESSAGE_READ).get(0).obj;
		byte[] second = (byte[]) of(MESSAGE_READ).get(1).obj;
		// 7 bytes then 11 bytes make up the 18-byte record, line ending included.
		assertArrayEquals(Arrays.copyOfRange(record, 0, 7), first);
		assertArrayEquals(Arrays.copyOfRange(record, 7, 18), second);
		RFIDParser parser = new RFIDParser();
		// The first piece alone yields 0, no tag; the second yields the tag id only because the
		// parser kept the first piece from the call before.
		assertEquals(0, parser.parseGAO(first));
		assertEquals(173676264L, parser.parseGAO(second));

		// Closing the feeder ends the service's input stream, which it must report with the
		// bt_connection_lost toast key and then go back to listening.
		socket.close();
		Devices.waitFor("listening again", () -> toldState() == STATE_LISTEN);
		assertEquals(STATE_LISTEN, service.getState());
		assertEquals("bt_connection_lost", of(MESSAGE_TOAST).get(0).getData().getString("toast"));
		service.stop();
	}

	@Test
	public void aLinkThatCannotBeOpenedIsToldAndTheServiceListensAgain() throws IOException {
		// the reader is switched off: its socket refuses to connect
		BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID_SECURE);
		// The connect exception is set on the socket for this device and UUID, so the service's
		// connect attempt on it fails.
		shadowOf(socket).setConnectException(new IOException("no reader"));
		socket.close();
		service.connect(reader, true);
		// The failure is told first as the bt_unable_to_connect toast key; the state then returns
		// to STATE_LISTEN.
		Devices.waitFor("failure", () -> !of(MESSAGE_TOAST).isEmpty());
		assertEquals("bt_unable_to_connect", of(MESSAGE_TOAST).get(0).getData().getString("toast"));
		Devices.waitFor("listening again", () -> toldState() == STATE_LISTEN);
		assertEquals(STATE_LISTEN, service.getState());
		service.stop();
	}

	@Test
	public void aRecordThatStartsInTheReadBeforeIsParsedWithItsRest() {
		// tag 9 and the first 5 bytes of tag 8 in one read, the rest of tag 8 in the next
		byte[] reads = "E8165A0A00000000\r\n15155A0A00000000\r\n".getBytes();
		RFIDParser parser = new RFIDParser();
		// Bytes 0 to 22 are the first 18-byte record plus 5 bytes of the next; bytes 23 to 35 are
		// that record's other 13. The first call yields the complete first tag, and the second
		// joins the 5 kept bytes with the rest to yield the second tag.
		assertEquals(173676264L, parser.parseGAO(Arrays.copyOfRange(reads, 0, 23)));
		assertEquals(173675797L, parser.parseGAO(Arrays.copyOfRange(reads, 23, 36)));
	}
}
