package at.fhj.ways4all.navcom.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.ixdavan.bauinf.android.AIONAVBackend;
import at.ixdavan.bauinf.android.utils.AndroidTaskProvider;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.text.DecimalFormat;

/**
 * Console for the positioning backend. The toggle button starts or stops positioning, and each new
 * position is appended as text.
 */
public class TestIxdaVanActivity extends Activity
implements IConstants, PositionConsumer{

    private static final boolean D = true;
    private static final String TAG = "TestIxdaVanActivity";
    
    /**
     * Up to three decimals, trailing zeros dropped. 12.5 shows as "12.5", 1.23456 as "1.235".
     */
    private DecimalFormat df = new DecimalFormat("####.###");
    
    /** UI-components **/
    private TextView textviewMessages = null;
    private ScrollView scrollview = null;
    
    /** Back-end interface to the TU Graz technologies **/
    private AIONAVBackend backend = new AIONAVBackend();
    
    /** Task for writing the message in the text console, to be executed by the UI thread */
    Runnable updateConsoleTask(final String message) {
    	return new Runnable() {
			
		// Runs on the UI thread. Each posted task appends its own message, in the order posted.
		public void run() {

			//write message to the text console
			textviewMessages.setText(textviewMessages.getText() + message);
			textviewMessages.invalidate();
			
			//auto-scroll to the end of the console
			AndroidTaskProvider.getUIHandler().postDelayed(new Runnable() {
				// Posted 100 ms later so the scroll happens after the appended text has been laid
				// out.
				public void run() {
					scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 100);			
			
		}
	};
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(D) Log.e(TAG, "+++ ON CREATE +++");
      
      setContentView(R.layout.test_ixdavan);
      
      //init UI-components
      textviewMessages = (TextView) findViewById(R.id.test_ixdavan_textview);
      scrollview = (ScrollView) findViewById(R.id.test_ixdavan_scrollview);
      
      //set up backend for use in Android
      AndroidTaskProvider.setActivityContext(TestIxdaVanActivity.this);
      // The Handler binds to the thread running onCreate, the UI thread. All console updates post
      // to it, so this must precede any positioning start.
      AndroidTaskProvider.setUIHandler(new Handler());
      
      //track
      final ToggleButton trackBtn = (ToggleButton) findViewById(R.id.test_ixdavan_button);
      // Passed to the backend as the PositionConsumer whose update() receives positions.
      final TestIxdaVanActivity activity = this;
      
      trackBtn.setOnClickListener(new View.OnClickListener() {
		
    	  public void onClick(View v) {
			
    		  trackBtn.setEnabled(false);
    		  
    		  //the work to be executed in a separate thread
    		  AndroidTaskProvider.executeWithPoolThread(new Runnable() {
				
    			  // Runs on a pool thread. isChecked already reflects the state after this click.
    			  public void run() {
    				  				  
    				  if (trackBtn.isChecked()) {
    					  
    					  String message = "\n\nStarting new AIONAVmobile positioning..."
					    			+ "\n(1) Please hold still during initialization until first position appears."
					    			+ "\n(2) Then walk and point the device into walking direction."
					    			+ "\n";
					      AndroidTaskProvider
					      		.getUIHandler().post(updateConsoleTask(message));
					      
					      // After this call, update() is invoked with each new position. It only
					      // posts to the UI handler, so it works from any thread.
					      backend.addPositionConsumerAndStartPositioning(activity);   
    					  
    				  } else {
    					  
    					  backend.stopInternalSensorPositioning();
    					  String message = "\n\nAIONAVmobile positioning finished.";
					      AndroidTaskProvider.getUIHandler().post(
					    		  					updateConsoleTask(message));
    					  
    				  }
					            
				}
			});
			
    		// Re-enabled as soon as the task is submitted, not when the background work finishes.
    		trackBtn.setEnabled(true);
		}
	});
      
    }
    
    /**
     * Handler method called by AIONAVBackend when a new position is determined
     * 
     * @param source PositionProvider implementation that determines the position
     * @param poi the new position
     */
	public void update(PositionProvider source, TimestampedPosition poi) {

	    // Timestamp is labelled in seconds and x, y, z in metres, all formatted by df.
	    String message = "\n AIONAV @" + df.format(poi.timestamp) 
	    		+ "s new pos x=" + df.format(poi.x) + "m | y=" 
	    		+ df.format(poi.y) + "m | z=" 
	    		+ df.format(poi.z) + "m"
	    		+ "\n\tProvider: " + source.getName();
	    
	    AndroidTaskProvider.getUIHandler().post(updateConsoleTask(message));
		
	}
    
    @Override
    public void onStart() {
      super.onStart();
      if (D) Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
      super.onResume();
      if (D) Log.e(TAG, "+ ON RESUME +");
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
    }

    @Override
    public void onDestroy() {
      ToggleButton trackBtn = (ToggleButton) findViewById(R.id.test_ixdavan_button);
      if (trackBtn.isChecked()) {
        backend.stopInternalSensorPositioning();
      }
      super.onDestroy();
      if (D) Log.e(TAG, "--- ON DESTROY ---");
    }

}
