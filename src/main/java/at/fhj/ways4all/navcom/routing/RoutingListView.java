/*
 * Talking touch list view that shows whatever item list its caller supplies, passing the context
 * and items straight to the base class.
 */
package at.fhj.ways4all.navcom.routing;

import android.content.Context;

import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;

import java.util.List;

public class RoutingListView extends AbstractTalkingTouchListView {

	private final static String TAG =RoutingListView.class.getSimpleName() ;
	private static final boolean D = true;
	
	public RoutingListView(Context context, List<ListItem> listitems) {
		super(context, listitems);
	}
	
}
