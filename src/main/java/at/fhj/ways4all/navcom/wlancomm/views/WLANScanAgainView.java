/*
 * Declares a view type that adds no behaviour of its own to AbstractTalkingTouchView.
 */
package at.fhj.ways4all.navcom.wlancomm.views;

import android.content.Context;

import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;

public class WLANScanAgainView extends AbstractTalkingTouchView {

	private static final boolean D = true;
	private static final String TAG = "WLANScanAgainView";
	
	/**
	 * The context goes straight to the superclass, and no other state is set.
	 */
	public WLANScanAgainView(Context context) {
		super(context);		
	}
}
