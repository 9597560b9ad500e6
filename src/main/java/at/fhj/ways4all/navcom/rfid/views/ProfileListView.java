/*
 * Talking touch list view filled with the application object's profile item list; the context's
 * application must be a NavcomApplication or the constructor's cast fails.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class ProfileListView extends AbstractTalkingTouchListView{

	private final static String TAG =ReaderToListView.class.getSimpleName() ;
	private static final boolean D = true;
	
	public ProfileListView(Context context) {
		super(context, ( (NavcomApplication)context.getApplicationContext()).getListitemsProfile());
	}
	
	
	
}
