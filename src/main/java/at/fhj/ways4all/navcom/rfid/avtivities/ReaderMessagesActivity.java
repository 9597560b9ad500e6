package at.fhj.ways4all.navcom.rfid.avtivities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.bluetooth.BluetoothActivity;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.IRouting;
import at.fhj.ways4all.navcom.common.services.BluetoothService;
import at.fhj.ways4all.navcom.common.tools.RFIDParser;
import at.fhj.ways4all.navcom.rfid.model.Model;
import at.fhj.ways4all.navcom.rfid.model.Narrower;
import at.fhj.ways4all.navcom.rfid.model.Route;
import at.fhj.ways4all.navcom.rfid.model.Tag;
import at.ixdavan.bauinf.android.AIONAVBackend;
import at.ixdavan.bauinf.android.utils.AndroidTaskProvider;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.text.DecimalFormat;

/**
 * Reads RFID tags from a Bluetooth reader and routes to the destination chosen in ReaderActivity.
 * Positions from the positioning backend go to the narrower, which gets a new target at each tag
 * on the route.
 */
public class ReaderMessagesActivity extends Activity implements IConstants, TextToSpeech.OnInitListener, PositionConsumer {

	private static final String TAG = "ReaderMessagesActivity";
	private static final boolean D = true;
	
	// Address of the Bluetooth RFID reader
	private String bluetoothDevice = "";
	// Layout Views
	private TextView textviewMessages = null;
	private ScrollView scrollview = null;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	private BluetoothService mBluetoothService = null;
	private Model model;
	private Route route;
	
	private int routing_state = ROUTING_FIRST_TAG;
	private TextToSpeech tts;
	
	private RFIDParser parserRFID;
	
	private AIONAVBackend backend = new AIONAVBackend();
	private Narrower narrower = new Narrower();

	/**
	 * Prints at most three decimals with no grouping, so 12.34567 becomes "12.346" and 3.0 becomes
	 * "3".
	 */
	private DecimalFormat df = new DecimalFormat("####.###");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( getResources().getString(R.string.dialogs_rfidactivity)+">"+getResources().getString(R.string.rfid_messages)); 
		
		if (D) Log.e(TAG, "+++ ON CREATE +++");

		// Set up the window layout
		setContentView(R.layout.rfid_reader_messages);

		textviewMessages = (TextView) findViewById(R.id.rfid_incoming);
		scrollview = (ScrollView) findViewById(R.id.rfid_scrollview);

		// Both must be set before the pool task runs, since that task and updateConsoleTask post
		// through getUIHandler().
		AndroidTaskProvider.setActivityContext(this);
		AndroidTaskProvider.setUIHandler(new Handler());

		parserRFID = new RFIDParser();
		narrower.setUrl(((NavcomApplication) getApplication()).getDebugURL());

		model = new Model(((NavcomApplication) getApplicationContext()).getStationdata());
		route = new Route(model);
		// The end tag is the id that ReaderActivity stored when a destination was selected.
		route.setEndTag(model.getTagForId(((NavcomApplication) getApplicationContext()).getTagReaderToId()));
		
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// In this branch tts is not created and positioning is never started.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		} else {
		

		if (tts == null) {
			tts = new TextToSpeech(getBaseContext(), this);
		}
		
		bluetoothDevice = ((NavcomApplication) getApplicationContext()).getBluetoothDevice();
		// setupBluetooth() must come first because connectDevice uses mBluetoothService. With no
		// saved address, nothing connects until a device is picked from the menu.
		if ((bluetoothDevice != null) && (!bluetoothDevice.equals(""))) {
			setupBluetooth();
			connectDevice(bluetoothDevice, true);
		} 
		
		final PositionConsumer activity = this;
		// Positioning starts on a pool thread. The startup text is posted first, so it comes
		// before the first position on the console.
		AndroidTaskProvider.executeWithPoolThread(new Runnable() {
			public void run() {
				AndroidTaskProvider.getUIHandler().post(updateConsoleTask("\n\nStarting new AIONAVmobile positioning...\n(1) Please hold still during initialization until first position appears.\n(2) Then walk and point the device into walking direction.\n"));
				backend.addPositionConsumerAndStartPositioning(activity);
			}
		});
		}
		
	}
	
	/**
	 * Appends the given text when the posted task runs, so each post shows its own text.
	 */
	Runnable updateConsoleTask(final String message) {
		return new Runnable() {
		public void run() {
			textviewMessages.setText(textviewMessages.getText() + message);
			textviewMessages.invalidate();
			// Scrolling is delayed 100 ms so it runs after the appended text has been laid out;
			// otherwise the newest line could stay hidden.
			AndroidTaskProvider.getUIHandler().postDelayed(new Runnable() {
				public void run() {
					scrollview.fullScroll(View.FOCUS_DOWN);
				}
			}, 100);
		}
	};
	}


	@Override
	public void onStart() {
		super.onStart();
		if (D) Log.e(TAG, "++ ON START ++");

		// Without a Bluetooth adapter there is nothing to enable
		if (mBluetoothAdapter == null) return;
		// If BT is not on, request that it be enabled.
		// setupBluetooth() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, INTENT_REQUEST_ENABLE_BLUETOOTH);
			// Otherwise, setup the session
		} else {
			if (mBluetoothService == null) setupBluetooth();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Positioning stopped in onStop starts again here; it never started without an adapter.
		if (mBluetoothAdapter == null) return;
		AndroidTaskProvider.executeWithPoolThread(new Runnable() {
			public void run() {
				backend.addPositionConsumerAndStartPositioning(ReaderMessagesActivity.this);
			}
		});
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D) Log.e(TAG, "+ ON RESUME +");

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mBluetoothService != null) {
			// Only if the state is none, do we know that we haven't
			// started already
			if (mBluetoothService.getState() == 0) {
				// Start the Bluetooth services
				mBluetoothService.start();
			}
		}
		// Only the model is rebuilt; route still holds the model it was created with in onCreate.
		model = new Model(((NavcomApplication) getApplicationContext()).getStationdata());
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (D) Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (D) Log.e(TAG, "-- ON STOP --");
		// Only sensor positioning stops here. The Bluetooth service keeps running until onDestroy.
		AndroidTaskProvider.executeWithPoolThread(new Runnable() {
			public void run() {
				backend.stopInternalSensorPositioning();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth services
		if (mBluetoothService != null) mBluetoothService.stop();
		if (tts != null) tts.shutdown();
		if (D) Log.e(TAG, "--- ON DESTROY ---");
	}

	///////////////////////////////////////////////
	/////// Bluetooth
	/**
	 * Creates the Bluetooth service for the reader connection.
	 */
	private void setupBluetooth() {
		Log.d(TAG, "setupBluetooth()");

		
		// Initialize the BluetoothService to perform bluetooth connections
		mBluetoothService = new BluetoothService(this, mHandler);

	}

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case STATE_CONNECTED:
					setStatus(getString(R.string.bt_title_connected_to, mConnectedDeviceName));
					textviewMessages.setText("");
					break;
				case STATE_CONNECTING:
					setStatus(R.string.bt_title_connecting);
					break;
				case STATE_LISTEN:
				case STATE_NONE:
					setStatus(R.string.bt_title_not_connected);
					break;
				}
				break;
			case MESSAGE_READ: {
				byte[] readBuf = (byte[]) msg.obj;
				// The raw bytes become a tag id. An id of 0 is reported in handleTag as a bad
				// read, but it is still used for routing until a route is being followed.
				long lMessage = parserRFID.parseGAO(readBuf);
				handleTag(lMessage);
			}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.bt_connected_to) +" "+ mConnectedDeviceName, Toast.LENGTH_SHORT)
						.show();
				break;
			case MESSAGE_TOAST:
				String toastValue=  msg.getData().getString(TOAST);
				// Known keys map to localized strings. Any other text is shown as it is.
				if (toastValue.equals("bt_unable_to_connect")) {
					Toast.makeText(getApplicationContext(), R.string.bt_unable_to_connect, Toast.LENGTH_SHORT).show();
				} else if (toastValue.equals("bt_connection_lost")) {
					Toast.makeText(getApplicationContext(), R.string.bt_connection_lost, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), toastValue, Toast.LENGTH_SHORT)
					.show();
				}
				break;
			}
		}
	};

	/**
	 * Until a route is found, a route is computed from the scanned tag to the end tag. While one is
	 * followed, a tag on the current route is announced and sets the narrower's target; any other
	 * nonzero tag triggers a new route and a turn-around prompt.
	 */
	private void handleTag(long tagID){
		String message;
		switch (routing_state){
		case ROUTING_FIRST_TAG:
		case ROUTING_FOUND_NO_ROUTE:
			route.calculateWays(tagID, IRouting.PROFILE.getProfile((((NavcomApplication) getApplicationContext()).getProfileId())));
			textviewMessages.setText("");
			if (tagID != 0){
				message = mConnectedDeviceName +": "+ tagID;
			}else {
				message = mConnectedDeviceName +": "+ getResources().getString(R.string.bt_buggy_message);
			}
			if ((route.getRoutetags() != null) && (route.getRoutetags().size() >0)){
				for (int i=0; i < route.getRoutetags().size(); i++){
					message += "\n"+route.getRoutetags().get(i).getMessage(getResources());
				}
				speak(route.getRoutetags().get(0).getMessage(getResources()));
				// The state becomes ROUTING_FOUND_ROUTE only when the route has at least one tag, so
				// the lookup in that state always has a list to search.
				routing_state = ROUTING_FOUND_ROUTE;
			} else {
				speak("Keine Route gefunden!");
				routing_state = ROUTING_FOUND_NO_ROUTE;
			}
			AndroidTaskProvider.getUIHandler().post(updateConsoleTask(message));
			break;
		case ROUTING_FOUND_ROUTE:
			boolean found = false;
			if ((route.getRoutetags() != null) && (route.getRoutetags().size() >0)){
				for (int i=0; i < route.getRoutetags().size(); i++){
					Tag tag = route.getRoutetags().get(i);
					if (tag.getId() == tagID) {
						speak(tag.getMessage(getResources()));
						found = true;
						// Earlier gyro points are cleared so checks toward the new target begin at
						// this tag.
						resetPoints();
						// The tag's direction and distance to the next tag define the point the
						// narrower checks against.
						narrower.setPointTo(Narrower.getPoint(tag.getDirection2Next(), tag.getDistance2Next()));
						break;
					}
				}
			}
			if (!found && tagID != 0) {
				route.calculateWays(tagID, IRouting.PROFILE.getProfile((((NavcomApplication) getApplicationContext()).getProfileId())));
				textviewMessages.setText("");
				message = mConnectedDeviceName +": "+ tagID;
				if ((route.getRoutetags() != null) && (route.getRoutetags().size() >0)){
					for (int i=0; i < route.getRoutetags().size(); i++){
						message += "\n"+route.getRoutetags().get(i).getMessage(getResources());
					}
					speak("Bitte umdrehen, Route wurde neu berechnet!");
					routing_state = ROUTING_FOUND_ROUTE;
				} else {
					speak("Keine Route gefunden!");
					routing_state = ROUTING_FOUND_NO_ROUTE;
				}
				AndroidTaskProvider.getUIHandler().post(updateConsoleTask(message));
			}
			break;
		}
	}

	/**
	 * Nothing is queued while speech is in progress: a message that arrives during an utterance is
	 * dropped.
	 */
	private void speak(String message){
			if (!tts.isSpeaking())
				tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
	}
	
	/**
	 * Shows the status of the connection as a toast.
	 * 
	 * @param resId
	 *            the resource string of the status text
	 */
	private final void setStatus(int resId) {
		Toast.makeText(getApplicationContext(), getString(resId), Toast.LENGTH_SHORT).show(); 
	}

	/**
	 * Shows the status of the connection as a toast.
	 * 
	 * @param subTitle
	 *            status
	 */
	private final void setStatus(CharSequence subTitle) {
		Toast.makeText(getApplicationContext(), subTitle, Toast.LENGTH_SHORT).show(); 
	}

	/**
	 * Makes this device discoverable.
	 */
	private void ensureDiscoverable() {
		if (D) Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case INTENT_REQUEST_ENABLE_BLUETOOTH:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setupBluetooth();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;	
		case INTENT_REQUEST_BLUETOOTH:
			// When BluetoothActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;	
		default:
			break;
		}
	}

	/**
	 * Failures, such as a bad address, are spoken and logged rather than thrown. The address is
	 * saved whether or not the connection attempt succeeds.
	 */
	private void connectDevice(String address,  boolean secure){
		try {
			// Get the BluetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// Attempt to connect to the device
			mBluetoothService.connect(device, secure);
		} catch (Exception e) {
			tts.speak(getResources().getString(R.string.bt_none_found), TextToSpeech.QUEUE_FLUSH, null);
			Log.e(TAG, e.getMessage());
		}
		((NavcomApplication) getApplicationContext()).setBluetoothDevice(address);
	}
	
	/**
	 * The address comes from the "device_address" extra. Unlike the String overload, this one has
	 * no catch.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString("device_address");

		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBluetoothService.connect(device, secure);
		((NavcomApplication) getApplicationContext()).setBluetoothDevice(address);
	}

	///////////////////////////////////////////////
	/////// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_rfid_reader, menu);
		Log.i("menu_rfid_reader", " create");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		String errorMessage;
		boolean result = true;
		errorMessage = "aufruf id" + item.getItemId();
		Log.i("menu_rfid_reader", " item Selceted" + errorMessage);
		switch (item.getItemId()) {
		case R.id.exit:
			finish();
			break;
		case R.id.bluetooth:
			 Intent intent = new Intent();
	         intent.setClass(this, BluetoothActivity.class);
	         startActivityForResult(intent, INTENT_REQUEST_BLUETOOTH);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}
	public Model getModel() {
		return model;
	}

	@Override
	public void onInit(int status) {
		// Only the voice is set here; this screen speaks no announcement when the engine is ready.
		tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
		tts.setPitch((float) 0.8);
		tts.setSpeechRate((float) 2);		
	}
	
	@Override
	public void update(PositionProvider positionProvider, TimestampedPosition position) {
		// For example, timestamp 3.5 and x 1.25 give "POS Time: 3.5s X=1.25m".
		AndroidTaskProvider.getUIHandler().post(updateConsoleTask("\nPOS Time: "+df.format(position.timestamp)+"s X="+df.format(position.x)+"m Y="+df.format(position.y)+"m"));
		// Each position is added as a gyro point, and the points are checked against the current
		// target right away.
		narrower.addGyroPoint(position.x, position.y);
		narrower.checkPoints();
	}

	private void resetPoints(){
		narrower.clear();
	}	

}
