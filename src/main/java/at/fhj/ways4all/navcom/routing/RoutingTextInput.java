/*
 * Single-field screen that collects either an origin or a destination, chosen by the "fromto"
 * extra. It preloads the last value stored for that mode in the "SharedPreferencesRouting"
 * preferences; when the button is pressed, it stores the new text there and returns it to the
 * caller under "txt" with RESULT_OK.
 */
package at.fhj.ways4all.navcom.routing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.fhj.ways4all.navcom.R;

public class RoutingTextInput extends Activity implements View.OnClickListener{

	private Button b;
	private EditText et;
	private String fromToMode;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.routingtextinput);

		b=(Button)findViewById(R.id.btnTextInput);
		b.setOnClickListener(this);

		et = (EditText)findViewById(R.id.edtTextInput);
		
		// The extra is required, because both preference helpers call equals on this value.
		fromToMode = getIntent().getStringExtra("fromto");
		
		loadPrefs();
	}//end onCreate

	// restore the last entered text for the current mode
	private void loadPrefs() {
		// Mode 0 opens a private preferences file, and a missing key yields an empty field.
		SharedPreferences prefs = getSharedPreferences("SharedPreferencesRouting", 0);
		
		if(fromToMode.equals("from"))
		{
			et.setText(prefs.getString("from", ""));
		}
		
		if(fromToMode.equals("to"))
		{
			et.setText(prefs.getString("to", ""));
		}
		
	}

	@Override
	public void onClick(View v) {

		if (v.equals(b)) {
			
			savePrefs(); 
			
			Intent i = new Intent(this, RoutingActivity.class);
			i.putExtra("txt", et.getText().toString());
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	// store the entered text for the current mode
		private void savePrefs() {
			SharedPreferences prefs = getSharedPreferences("SharedPreferencesRouting", 0);

			SharedPreferences.Editor edPrfs = prefs.edit();

			if(fromToMode.equals("from"))
			{
				edPrfs.putString("from", et.getText().toString());
				// commit writes synchronously, before the activity finishes.
				edPrfs.commit();
			}
			
			if(fromToMode.equals("to"))
			{
				edPrfs.putString("to", et.getText().toString());
				edPrfs.commit();
			}
			
		}

}//end class
