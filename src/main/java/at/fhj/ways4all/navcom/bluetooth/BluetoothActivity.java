/*
 * Fills two lists with rows of the form name, newline, address: bonded devices at creation, and
 * devices found by a discovery that the scan button starts. The broadcast receiver reports the
 * found devices; it is registered in onCreate and unregistered in onDestroy. Both lists share one
 * click listener, which takes the address from the tapped row's last line, stops discovery and
 * finishes with RESULT_OK. Leaving any other way keeps RESULT_CANCELED.
 */
package at.fhj.ways4all.navcom.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. Picking one returns its
 * address in the extra "device_address".
 */
public class BluetoothActivity extends Activity implements IConstants {

	private static final String TAG = "BluetoothActivity";
	private static final boolean D = true;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.e(TAG, "+++ ON CREATE +++");
		setContentView(R.layout.bluetooth_device_list);
		setTitle(R.string.bt_select_device);
		// Leaving with Back returns no device
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.bluetooth_button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden after the first press, so this screen runs its scan from
				// the button only once.
				v.setVisibility(View.GONE);
			}
		});

		// Rows are plain strings, and the click listener expects the address after the last
		// newline of a row.
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_names);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_names);

		ListView pairedListView = (ListView) findViewById(R.id.bluetooth_paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.bluetooth_new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Found devices arrive only through this receiver, so it must be registered before any
		// discovery starts; onDestroy unregisters it.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded device, a single placeholder row without a newline is shown, and the
		// click listener ignores it.
		if (pairedDevices.size() > 0) {
			findViewById(R.id.bluetooth_lbl_paired).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesArrayAdapter.add(getResources().getText(R.string.bt_none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery runs in the adapter, not in the activity, so it is stopped here or it
			// would go on after the screen closes.
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Searches for devices nearby; each one found is reported by ACTION_FOUND.
	 */
	private void doDiscovery() {
		if (D) Log.d(TAG, "doDiscovery()");
		setTitle(R.string.bt_scanning);
		findViewById(R.id.bluetooth_lbl_new).setVisibility(View.VISIBLE);
		// A running scan is cancelled first so that startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	/**
	 * A row holds the name and, on its last line, the address. The "none" rows have no address
	 * and pick nothing.
	 */
	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Relies on each row view being a TextView.
			String info = ((TextView) v).getText().toString();
			int newline = info.lastIndexOf('\n');
			// Placeholder rows have no newline, so lastIndexOf gives -1 and the tap is ignored.
			// For "Reader\nAA:BB:CC:DD:EE:FF" the newline is at 6, so the address starts at 7.
			if (newline < 0) return;
			// Stops the scan before returning, so it does not keep running once a device is
			// chosen.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newline + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.bt_select_device);
				// The placeholder is added only when the scan found no unbonded device; it has no
				// newline, so tapping it picks nothing.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getResources().getText(R.string.bt_none_found).toString());
				}
			}
		}
	};
}
