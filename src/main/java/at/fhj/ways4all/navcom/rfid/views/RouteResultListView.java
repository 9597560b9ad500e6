/*
 * Talking touch list view filled with the application's route result item list, which it gets by
 * casting the context's application to NavcomApplication when the view is built.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class RouteResultListView extends AbstractTalkingTouchListView{

	private final static String TAG =RouteResultListView.class.getSimpleName() ;
	private static final boolean D = true;
	
	public RouteResultListView(Context context) {
		super(context, ( (NavcomApplication)context.getApplicationContext()).getListitemsRouteResult());
	}
	
	
	
}
