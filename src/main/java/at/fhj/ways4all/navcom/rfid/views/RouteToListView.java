/*
 * Talking touch list view filled with the application's route-to item list; the context's
 * application has to be a NavcomApplication for the constructor's cast to work.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class RouteToListView extends AbstractTalkingTouchListView{

	private final static String TAG =RouteToListView.class.getSimpleName() ;
	private static final boolean D = true;
	
	public RouteToListView(Context context) {
		super(context, ( (NavcomApplication)context.getApplicationContext()).getListitemsRouteTo());
	}
	
	
	
}
