/*
 * Touch view for the main screen; it inherits all behaviour from AbstractTalkingTouchView and only
 * passes the context on.
 */
package at.fhj.ways4all.navcom;

import android.content.Context;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;

public class NavcomView extends AbstractTalkingTouchView{
	
	// Debugging
    private static final String TAG = "NavcomView";
    private static final boolean D = true;
	  
	public NavcomView(Context context) {
		super(context);
	}
}
