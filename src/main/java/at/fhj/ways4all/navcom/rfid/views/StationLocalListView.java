/*
 * Talking touch list view filled with the application's local station list, which it reads by
 * casting the context's application to NavcomApplication when the view is created.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class StationLocalListView extends AbstractTalkingTouchListView{

	private final static String TAG =StationLocalListView.class.getSimpleName() ;
	private static final boolean D = true;	
	  
	
	public StationLocalListView(Context context) {
		super(context, ( (NavcomApplication)context.getApplicationContext()).getLocalStationList());
	}
	
	
	
	
	
}
