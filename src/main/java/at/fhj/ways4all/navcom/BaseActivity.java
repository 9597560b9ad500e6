/*
 * Base class for full-screen activities that announce themselves by speech. onCreate hides the
 * title bar and starts a TextToSpeech engine, and onInit tunes its voice. onResume speaks
 * activityTitle, and onDestroy shuts the engine down.
 */
package at.fhj.ways4all.navcom;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

public class BaseActivity extends Activity implements TextToSpeech.OnInitListener{
	
	protected TextToSpeech 		tts;
	protected NavcomView 		view;
	/**
	 * This is used both as the window title and as the spoken text, so a subclass must set it
	 * before onCreate and onResume run.
	 */
	protected String activityTitle = "Base Activity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(tts == null){
			tts = new TextToSpeech(getBaseContext(), this);
		}
		
		this.setTitle(activityTitle);
	}
	
	@Override
	public void onInit(int status) {
		tts.setPitch((float)0.8);
		tts.setSpeechRate((float)2.0);
		tts.setLanguage(((NavcomApplication)getApplicationContext()).getLocale());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		tts.speak(activityTitle, TextToSpeech.QUEUE_FLUSH, null);	
	}

	@Override
	protected void onDestroy() {
		if(tts != null){
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}

}
