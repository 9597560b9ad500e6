/*
 * Builds a list view whose items are the WLAN list items held by the application object.
 */
package at.fhj.ways4all.navcom.wlancomm.views;

import android.content.Context;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

public class WLANListView extends AbstractTalkingTouchListView {
	
	private static final boolean D = true;
	private static final String TAG = "WLANListView";

	/**
	 * The application context is cast to NavcomApplication, so any other Application class makes
	 * this constructor throw ClassCastException.
	 */
	public WLANListView(Context context) {
		super(context, 
				((NavcomApplication)context.getApplicationContext()).getListitemsWLAN());
	}
}
