/*
 * Talking touch list view filled with the application's route-from item list; construction casts
 * the application context to NavcomApplication, so any other application fails here.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class RouteFromListView extends AbstractTalkingTouchListView{

	private final static String TAG = "TagListView";
	private static final boolean D = true;
	
	public RouteFromListView(Context context) {
		super(context, ( (NavcomApplication)context.getApplicationContext()).getListitemsRouteFrom());
	}
	
	
	
}
