/*
 * Form screen for sending a routing request by hand and managing the saved route file. The button
 * reads origin, target, locomotion type, response format and the coordinates checkbox, shows a
 * preview of the query in a toast, and starts an AsyncRoutingModel that writes the reply into the
 * result text view and saves it. The options menu saves the shown text to "myRoutefile", loads it
 * back, or opens RouteList, which reads the same file.
 */
package at.fhj.ways4all.navcom.routing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.fhj.ways4all.navcom.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RoutingSettingActivity 
extends Activity implements View.OnClickListener{

	private final static String TAG = "Routing";
	private static final boolean D = true;
	
	
	private Button btnShowRoute;
	private TextView routeInfo;
	private RoutingFileHandler rfhandler;
	private String routeFileName = "myRoutefile";
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		setContentView(R.layout.routingformnew);
		
		btnShowRoute = (Button)findViewById(R.id.btnRoute);
		
		btnShowRoute .setOnClickListener(this);
		
		routeInfo = (TextView)findViewById(R.id.tvResult);
	}



	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_routing, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		// A fresh handler bound to the shared route file name is made for every menu selection,
		// including selections this method does not handle.
		rfhandler = new RoutingFileHandler(this);
		rfhandler.setFileName(routeFileName);
		
		// Handle item selection
		switch (item.getItemId()) {
		
			
			case R.id.save_routefile:
				
				rfhandler.setFileData(routeInfo.getText().toString());
				rfhandler.saveFile();
				Toast.makeText(this, "Saved", 0).show();
				return true;
				
			case R.id.load_routefile:
				rfhandler.loadFile();
				routeInfo.setText(rfhandler.getFileData());
				Toast.makeText(this, "loaded", 0).show();
				return true;
				
			case R.id.routefile_show:
				
	            Intent i = new Intent(this, RouteList.class);
         		startActivity(i);
         		// falls through to the default handling

			default:
				return super.onOptionsItemSelected(item);
		}
		
	
	}

	
	public void onClick(View v) {
		
		
		// Only the route button is wired to this listener; the check uses the button's pressed
		// state rather than the clicked view.
		if(btnShowRoute.isPressed())
		{
			
			try {
				showRoute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				Toast.makeText(this, "Locomotion type and response format must be numbers", Toast.LENGTH_LONG).show();
			}
			
		}
				
	}//end onClick
	
	
	private void showRoute() throws UnsupportedEncodingException{
		
		// This buffer only feeds the preview toast; the request itself uses the URL that
		// AsyncRoutingModel builds from the settings server address.
		StringBuffer sb = new StringBuffer();
		
		sb.append("http://routing.example/GetRoute?");
		
			sb.append("originStreet=");
			sb.append(URLEncoder.encode(((EditText)findViewById(R.id.edFrom)).getText().toString(), "UTF-8"));
			
			sb.append("&targetStreet=");
			sb.append(URLEncoder.encode(((EditText)findViewById(R.id.edTo)).getText().toString(), "UTF-8"));
		
			sb.append("&locomotionType=");
			sb.append(((EditText)findViewById(R.id.edLocType)).getText().toString());
		
			sb.append("&responseFormat=");
			sb.append(((EditText)findViewById(R.id.edtRespForm)).getText().toString());
		
			if(((CheckBox)findViewById(R.id.chbShowCoords)).isChecked()==true){
				sb.append("&generateCoordinates");
			}

			
		 Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
		
		 
		 
		 AsyncRoutingModel asm = new AsyncRoutingModel(routeInfo);
		 
		 // Attaching the activity before execute lets the task read the configured server address
		 // and save a successful reply to the route file.
		 asm.setA(this);
		 
		 asm.setOriginStreet(((EditText)findViewById(R.id.edFrom)).getText().toString());
		 asm.setTargetStreet(((EditText)findViewById(R.id.edTo)).getText().toString());
		 asm.setGenerateCoords(((CheckBox)findViewById(R.id.chbShowCoords)).isChecked());
		 // The location type and response format fields must hold decimal integers. Otherwise
		 // parseInt throws NumberFormatException, which the catch in onClick handles.
		 asm.setLocomotionType(Integer.parseInt(((EditText)findViewById(R.id.edLocType)).getText().toString()));
		
		 sb.append("&responseFormat=");
		 
		 asm.setResponseFormat(Integer.parseInt(((EditText)findViewById(R.id.edtRespForm)).getText().toString()));
		
		 // This line is reached only if both numbers parsed, so a bad field sends no request; date
		 // and time stay unset, so the URL carries no jDate or jTime and maxRoutes stays 1.
		 asm.execute(asm.buildUrlString());
	}
	

	
}//end class
