/*
 * Talking touch list view filled with the application's route-to item list, the same list
 * RouteToListView shows; the context's application must be a NavcomApplication.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class ReaderToListView extends AbstractTalkingTouchListView{

	private final static String TAG =ReaderToListView.class.getSimpleName() ;
	private static final boolean D = true;
	
	public ReaderToListView(Context context) {
		super(context, ( (NavcomApplication)context.getApplicationContext()).getListitemsRouteTo());
	}
	
	
	
}
