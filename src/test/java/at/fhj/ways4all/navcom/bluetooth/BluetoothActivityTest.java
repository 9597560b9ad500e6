/*
 * Walks BluetoothActivity through one pick. With the permissions granted and the shadow adapter
 * enabled, the paired list shows only its placeholder row; the scan button starts discovery, a
 * found device and the end of discovery are broadcast, and choosing the new row finishes the
 * picker with that device's address as its result.
 */
package at.fhj.ways4all.navcom.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.fhj.ways4all.navcom.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a reader that is not paired: found by a scan, chosen from the second list. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	/**
	 * Builds the row view from the list's own adapter and passes the position as both position and
	 * id, the arguments a click on that row would give the item listener.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aDeviceFoundByTheScanIsReturnedAndTheNoneRowPicksNothing() {
		// Both permissions are granted before the picker starts, since it scans and reads device
		// names.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothActivity picker = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

		ListView paired = picker.findViewById(R.id.bluetooth_paired_devices);
		// With no bonded devices the paired list holds a single row with the bt_none_paired text,
		// and tapping it must neither pick anything nor finish.
		assertEquals(picker.getString(R.string.bt_none_paired), paired.getAdapter().getItem(0));
		click(paired, 0);
		assertFalse(picker.isFinishing());

		picker.findViewById(R.id.bluetooth_button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:07:80:4B:2A:12");
		shadowOf(found).setName("GAO RFID 2");
		// Found devices arrive as ACTION_FOUND broadcasts carrying the device; the second
		// broadcast ends discovery, and idling the looper delivers both to the picker's receiver
		// before the list is read.
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();

		ListView discovered = picker.findViewById(R.id.bluetooth_new_devices);
		// A row of the new-devices list is the device name, a newline, then its address.
		assertEquals("GAO RFID 2\n00:07:80:4B:2A:12", discovered.getAdapter().getItem(0));
		click(discovered, 0);
		assertTrue(picker.isFinishing());
		// The chosen address comes back in the device_address extra together with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("00:07:80:4B:2A:12", shadowOf(picker).getResultIntent().getStringExtra("device_address"));
	}
}
