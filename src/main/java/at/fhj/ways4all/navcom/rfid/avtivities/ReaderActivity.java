/*
 * Lists the destination tags from the application's station data as a talking touch list. Choosing
 * an item with a nonzero id stores it as the route-to tag id and opens ReaderMessagesActivity,
 * which uses that id as the route's end tag. Text to speech, set up in onInit with the
 * application's locale, announces the screen title once ready and again on each resume.
 */
package at.fhj.ways4all.navcom.rfid.avtivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.tools.RFIDParser;
import at.fhj.ways4all.navcom.common.view.TalkingTouchListViewListener;
import at.fhj.ways4all.navcom.rfid.model.Model;
import at.fhj.ways4all.navcom.rfid.model.Tag;
import at.fhj.ways4all.navcom.rfid.views.ReaderToListView;

import java.util.List;
import java.util.Vector;

public class ReaderActivity extends Activity implements IConstants,  TextToSpeech.OnInitListener,
		TalkingTouchListViewListener {

	private static final String TAG = "ReaderActivity";
	private static final boolean D = true;

	private TextToSpeech tts;
	private Model model;
	private RFIDParser parserRFID;
	private ReaderToListView view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( getResources().getString(R.string.dialogs_rfidactivity)+">"+getResources().getString(R.string.dialogs_readeractivity)); 
		if (D) Log.e(TAG, "++ ON CREATE ++");
		parserRFID = new RFIDParser();
		// Model wraps the application's station data, and getDestinations supplies the tags
		// offered here.
		model = new Model(((NavcomApplication) getApplicationContext()).getStationdata());
		List<Tag> tags = model.getDestinations();
		Vector<ListItem> list = new Vector<ListItem>();
		ListItem li;
		for (Tag p : tags){
			li = new ListItem();
			li.setId(p.getId());
			li.setName(p.getName());
			// The regex removes one leading '*' or '@' from the shown and spoken title, so "*Exit"
			// becomes "Exit" and "@*Hall" becomes "*Hall". The name keeps the marker.
			li.setTitle(p.getName().replaceFirst("^[*@]", ""));
				
			list.add(li);
		}
		((NavcomApplication) getApplicationContext()).setListitemsRouteTo(list);
		view = new ReaderToListView(this);
		
		

		setContentView(view);
		view.requestFocus();
		view.addTalkingTouchViewListener(this);
	
	if (tts == null){
		tts = new TextToSpeech(getBaseContext(), this); 
	}
	}

	public void updateTalkingTouchView(ListItem item) {
		Toast message = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
		message.show();
        // An item with id 0 only shows the toast and opens nothing.
        if ((item != null) && (item.getId() != 0)){
		((NavcomApplication) getApplicationContext()).setTagReaderToId(item.getId());
		Log.i("intent"," intent");
        Intent intent = new Intent();
         intent.setClass(this, ReaderMessagesActivity.class);
         startActivity(intent);
        }
		 
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onInit(int status) {
		tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
		// A pitch of 0.8 is slightly low and a rate of 2 doubles normal speed. The title is queued
		// after any pending speech.
		tts.setPitch((float) 0.8);
		tts.setSpeechRate((float) 2);
		tts.speak(getResources().getString(R.string.dialogs_readeractivity), TextToSpeech.QUEUE_ADD, null);
		
	}
	@Override
    protected void onResume(){
		super.onResume();
		tts.speak(getResources().getString(R.string.dialogs_readeractivity), TextToSpeech.QUEUE_FLUSH, null);
		// The model is rebuilt from the current station data on each resume, but the list built in
		// onCreate is not rebuilt.
		model = new Model(((NavcomApplication) getApplicationContext()).getStationdata());
	}

	@Override
	protected void onDestroy(){
		if (tts != null){
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}
}
