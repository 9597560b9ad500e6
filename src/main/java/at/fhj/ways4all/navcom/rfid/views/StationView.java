/*
 * Talking touch view with no added behaviour; its constructor just hands the context to the base
 * class.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;

public class StationView extends AbstractTalkingTouchView{

	private final static String TAG = StationView.class.getSimpleName();
	private static final boolean D = true;
	
	public StationView(Context context) {
		super(context);
	}
	
	
	
	
	
}
