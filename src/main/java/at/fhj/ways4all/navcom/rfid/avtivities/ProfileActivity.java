/*
 * Builds one list item per PROFILE constant, stores the list on the application object and shows
 * it in a ProfileListView that reports touches to updateTalkingTouchView. A touch shows the item's
 * title as a toast, saves the profile number and closes the screen. Text to speech announces the
 * screen title when the engine is ready and again on each resume.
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
import at.fhj.ways4all.navcom.common.IRouting;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchListViewListener;
import at.fhj.ways4all.navcom.rfid.views.ProfileListView;

import java.util.Vector;

/**
 * Lets the user pick a routing profile by touch. The chosen profile's number is stored as the
 * application's profile id.
 */
public class ProfileActivity extends Activity implements IConstants, IRouting, TextToSpeech.OnInitListener,
		TalkingTouchListViewListener {

	private static final String TAG = "ReaderActivity";
	private static final boolean D = true;

	private TextToSpeech tts;

	private ProfileListView view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.dialogs_rfidactivity)+">"+getResources().getString(R.string.dialogs_profileactivity));
		if (D) Log.e(TAG, "++ ON CREATE ++");
		Vector<ListItem> list = new Vector<ListItem>();
		ListItem li;
		// Each item's id is the profile's number, which PROFILE.getProfile reads back.
		for (PROFILE p : PROFILE.values()){
			li = new ListItem();
			li.setId(p.getNumber());
			li.setName(p.name());
			// The title is the profile's localized text from resources, while the name keeps the
			// enum constant's name.
			li.setTitle(p.getString(getResources()));
				
			list.add(li);
		}
		((NavcomApplication) getApplicationContext()).setListitemsProfile(list);

		view = new ProfileListView(this);
		
		

		setContentView(view);
		view.requestFocus();
		view.addTalkingTouchViewListener(this);
	
	// The engine calls onInit on this activity when it is ready, and language, pitch and rate are
	// set only there.
	if (tts == null){
		tts = new TextToSpeech(getBaseContext(), this); 
	}
	
	}

	public void updateTalkingTouchView(ListItem item) {
		Toast message = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
		message.show();
		
		((NavcomApplication) getApplicationContext()).setProfileId((int)item.getId());
		finish();
		  
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onInit(int status) {
		// A pitch of 0.8 is a little below normal and a rate of 2 is twice normal speed. QUEUE_ADD
		// lets the title follow any speech already queued.
		tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
		tts.setPitch((float) 0.8);
		tts.setSpeechRate((float) 2);
		tts.speak(getResources().getString(R.string.dialogs_profileactivity), TextToSpeech.QUEUE_ADD, null);
		
	}
	@Override
	protected void onDestroy(){
		if (tts != null){
			tts.shutdown();
		}
		super.onDestroy();
	}
	@Override
    protected void onResume(){
		super.onResume();
		// QUEUE_FLUSH drops pending speech so the title is heard first whenever the screen returns
		// to the front.
		tts.speak(getResources().getString(R.string.dialogs_profileactivity), TextToSpeech.QUEUE_FLUSH, null);
		
		
	}
}
