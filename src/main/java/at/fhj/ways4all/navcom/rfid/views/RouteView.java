/*
 * Talking touch view with no behaviour of its own; the constructor only passes the context to the
 * base class.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;

public class RouteView extends AbstractTalkingTouchView{
	
	private final static String TAG = RouteView.class.getSimpleName();
	private static final boolean D = true;
	
	public RouteView(Context context) {
		super(context);
	}
	
	
	
	
	
}
