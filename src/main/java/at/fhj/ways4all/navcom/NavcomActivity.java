/*
 * Main menu screen that builds a four-item NavcomView and listens for touched items. Each item
 * carries a target activity's class string in its indent. When the view reports an item,
 * updateTalkingTouchView shows the item's title in a toast and starts the activity whose class
 * string equals that indent. A TextToSpeech engine is created in onCreate, configured in onInit,
 * speaks the screen title on every resume and is shut down in onDestroy. The options menu shows an
 * info toast, opens the settings screen or finishes the activity.
 */
package at.fhj.ways4all.navcom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import at.fhj.ways4all.navcom.bluetooth.BluetoothActivity;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;
import at.fhj.ways4all.navcom.rfid.RFIDActivity;
import at.fhj.ways4all.navcom.routing.RoutingActivity;
import at.fhj.ways4all.navcom.test.TestActivity;
import at.fhj.ways4all.navcom.wlancomm.activities.WLANActivity;

public class NavcomActivity extends Activity implements IConstants, TextToSpeech.OnInitListener, TalkingTouchViewListener {
	
	// Debugging
    private static final String TAG = "NavcomActivity";
    private static final boolean D = true;
    
    
	private NavcomView 			view;
	private TextToSpeech 		tts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView further down, or Android throws
		// an exception.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(getResources().getString(R.string.dialogs_navcomactivity));
		
        if(D) Log.e( TAG, "++ ON CREATE ++");
		
		view = new NavcomView(this);
		// The indent holds Class.toString(), e.g. "class
		// at.fhj.ways4all.navcom.routing.RoutingActivity"; updateTalkingTouchView compares against
		// the same strings to choose the activity to start.
		view.getNavItemTopLeft().setName("ovroute");
		view.getNavItemTopLeft().setTitle(getResources().getString(R.string.navcom_ovroute));
		view.getNavItemTopLeft().setIndent(RoutingActivity.class.toString());
		
		view.getNavItemTopRight().setName("indoornavi");
		view.getNavItemTopRight().setTitle(getResources().getString(R.string.navcom_indoornavigation));
		view.getNavItemTopRight().setIndent(RFIDActivity.class.toString());
		
		view.getNavItemBottomLeft().setName("vehiclecom");
		view.getNavItemBottomLeft().setTitle(getResources().getString(R.string.navcom_vehiclecom));
		view.getNavItemBottomLeft().setIndent(WLANActivity.class.toString());

		view.getNavItemBottomRight().setName("test");
		view.getNavItemBottomRight().setTitle(getResources().getString(R.string.navcom_test));
		view.getNavItemBottomRight().setIndent(TestActivity.class.toString());

		setContentView(view);
		view.requestFocus();
		// Registering here makes the view report touched items back to updateTalkingTouchView.
		view.addTalkingTouchViewListener(this);
		
		// The field is null for each new instance, so every activity gets its own engine; onInit
		// is called once the engine is ready.
		if(tts == null){
			tts = new TextToSpeech(getBaseContext(), this);
		}

	}
	
	@Override
	public void onStart()
	{		
		super.onStart();
        if(D) Log.e( TAG, "++ ON START ++");


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.i("menu_main", " create");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of this call is ignored; the switch decides the return value, and unknown ids
		// reach the superclass again in the default branch.
		super.onOptionsItemSelected(item);
		String logMsg = "aufruf id" + item.getItemId();
		Log.i("menu_main", " item Selceted" + logMsg);
		switch (item.getItemId()) {
        case R.id.about:
            Toast toast = Toast.makeText(getApplicationContext(), "Ways4All - Navcom (C) 2011\nhttp://www.navcom-project.example\nMeier, Huber, Berger",Toast.LENGTH_LONG);
            toast.show();
            return true;
		case R.id.settings:  
			startActivity(new Intent(this,SettingsActivity.class));
            return true;
        case R.id.exit:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Results from started activities are only logged; nothing reacts to them.
		Log.d(TAG, "onActivityResult " +  resultCode);
	}
	
	@Override
	public void updateTalkingTouchView(NavItem navItem){
		
		if(navItem != null){
			Toast toast = Toast.makeText(getApplicationContext(), 
					navItem.getTitle(),Toast.LENGTH_LONG);
	        toast.show();
		}
        
        // A null item does nothing, and an item without an indent only gets the toast. The ifs are
        // checked independently, but an indent equals at most one class string, so at most one
        // activity starts.
        if(navItem != null && navItem.getIndent() != null){	
    		if(navItem.getIndent().equals(RoutingActivity.class.toString())){
    			Log.i("intent", " intent");
    			Intent intent = new Intent();
                intent.setClass(this, RoutingActivity.class);
                startActivity(intent);
    		}
    		// None of the four items set in onCreate carry the BluetoothActivity string, so none
    		// of them reaches this branch.
    		if(navItem.getIndent().equals(BluetoothActivity.class.toString())){
    			Log.i("intent", " intent");
    			Intent intent = new Intent();
                intent.setClass(this, BluetoothActivity.class);
                startActivity(intent);
    		}
    		if(navItem.getIndent().equals(RFIDActivity.class.toString())){
    			Log.i("intent", " intent");
    			Intent intent = new Intent();
                intent.setClass(this, RFIDActivity.class);
                startActivity(intent);
    		}
    		if(navItem.getIndent().equals(WLANActivity.class.toString())){
    			Log.i("intent", " intent");
    			Intent intent = new Intent();
                intent.setClass(this, WLANActivity.class);
                startActivity(intent);
    		}
    		if(navItem.getIndent().equals(TestActivity.class.toString())){
    			Log.i("intent", " intent");
    			Intent intent = new Intent();
                intent.setClass(this, TestActivity.class);
                startActivity(intent);
    		}
        }    
	}

	@Override
	public void onInit(int status) {
		// A pitch of 0.8 is slightly below the normal 1.0, and a rate of 2.0 is twice normal
		// speed. The cast requires the application object to be a NavcomApplication, or it throws
		// ClassCastException.
		tts.setPitch((float)0.8);
		tts.setSpeechRate((float)2.0);
		tts.setLanguage(((NavcomApplication)getApplicationContext()).getLocale());
	}
	
	@Override
	protected void onDestroy() {
		if(tts != null){
			// Nulling the field after shutdown keeps a released engine from being used again.
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// QUEUE_FLUSH drops any speech still queued, so the title is spoken at once on each return
		// to this screen.
		tts.speak(getResources().getString(R.string.dialogs_navcomactivity), TextToSpeech.QUEUE_FLUSH, null);	
	}

}
