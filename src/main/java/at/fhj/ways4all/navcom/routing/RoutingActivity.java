/*
 * Main routing menu: four touch items open the origin input, the destination input, the stored
 * route list and the routing settings screen. Origin and destination are entered in
 * RoutingTextInput, which is started for a result; onActivityResult tells the two replies apart by
 * request code and writes the returned text into the matching item's title, for example "von
 * Hauptplatz". The list and settings screens are started without expecting a result.
 */
package at.fhj.ways4all.navcom.routing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import at.fhj.ways4all.navcom.BaseActivity;
import at.fhj.ways4all.navcom.NavcomView;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;

public class RoutingActivity extends BaseActivity implements TalkingTouchViewListener{

	private final static String TAG = "Routing";
	private static final boolean D = true;
	
	/**
	 * Request codes passed to startActivityForResult; they only need to differ from each other so
	 * that onActivityResult can route each reply.
	 */
	private static final int ROUTING_FROM = 123;
	private static final int ROUTING_TO = 456;
	
	private Button btnShowRoute;
	private TextView routeInfo;
	private RoutingFileHandler rfhandler;
	private String routeFileName = "myRoutefile";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Routing Act" , " act started");
		
		// view is inherited from BaseActivity and must exist before the items are configured and
		// before onActivityResult uses it.
		view = new NavcomView(this);
		
		view.getNavItemTopLeft().setName("von");
		view.getNavItemTopLeft().setTitle("von");
		view.getNavItemTopLeft().setIndent(RoutingTextInput.class.toString());
		
		view.getNavItemTopRight().setName("nach");
		view.getNavItemTopRight().setTitle("nach");
		view.getNavItemTopRight().setIndent(RoutingTextInput.class.toString());
		
		view.getNavItemBottomLeft().setName("routelist");
		view.getNavItemBottomLeft().setTitle("Route anzeigen");
		view.getNavItemBottomLeft().setIndent(RouteList.class.toString());
		
		view.getNavItemBottomRight().setName("routing setting");
		view.getNavItemBottomRight().setTitle("routing setting");
		view.getNavItemBottomRight().setIndent(RoutingSettingActivity.class.toString());
		
		setContentView(view);
		
		view.addTalkingTouchViewListener(this);
		
		activityTitle = "Routenabfrage"; 
	}

	@Override
	public void updateTalkingTouchView(NavItem item) {
		
		Toast toast = Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_LONG);
		toast.show();
		
	  	// The first three branches compare the item name and the last compares the stored indent
	  	// with the settings class string; a name that matches none of them starts nothing.
	  	if(item!=null && item.getIndent()!=null)
		    {
		    		// The "fromto" extra tells RoutingTextInput which saved preference to preload
		    		// and update.
		    		if(item.getName().equals("von")){
		    			Log.i("intent"," intent");
		    			  Intent i1 = new Intent();
		    			    i1.setClass(this, RoutingTextInput.class);
		    			    i1.putExtra("fromto","from");
		    			    startActivityForResult(i1, ROUTING_FROM);
		    			
		    		}
		    		if(item.getName().equals("nach")){
		    			Log.i("intent"," intent");
		    			  Intent i1 = new Intent();
		    			    i1.putExtra("fromto","to");
		    			    i1.setClass(this, RoutingTextInput.class);
		    			   startActivityForResult(i1, ROUTING_TO);
		    		}
		    		if(item.getName().equals("routelist")){
		    			Log.i("intent"," intent");
		    			  Intent i1 = new Intent();
		    			    i1.setClass(this, RouteList.class);
		    			  startActivity(i1);
		    			
		    		}
		    		if(item.getIndent().equals(RoutingSettingActivity.class.toString())){
		    			Log.i("intent"," intent");
		    			  Intent i1 = new Intent();
		    			    i1.setClass(this, RoutingSettingActivity.class);
		    			  startActivity(i1);
		    			
		    		}
		    }  	
		  	}
		
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // See which child activity is calling us back.
	  switch (requestCode) {
	    case ROUTING_FROM:
	      // Any result other than cancel is expected to carry the entered text under the "txt"
	      // extra, which RoutingTextInput sets before finishing.
	      if (resultCode != RESULT_CANCELED) {
	    	  
	        String fromTextinput = data.getStringExtra("txt");
	        Toast.makeText(this, fromTextinput, Toast.LENGTH_LONG).show();
	      
	        // The prefix is rebuilt each time, so a repeated entry replaces the old text instead
	        // of appending to it.
	        view.getNavItemTopLeft().setTitle("von "+fromTextinput);
	        
	      }
	      break;
	      
	    case ROUTING_TO:
	      if (resultCode != RESULT_CANCELED) {
	    		        
	        String toTextinput = data.getStringExtra("txt");
	        
	        Toast.makeText(this, toTextinput, Toast.LENGTH_LONG).show();
	        
	        view.getNavItemTopRight().setTitle("nach "+toTextinput);
	        
	      }
	      break;
	      
	  }
	}
}
