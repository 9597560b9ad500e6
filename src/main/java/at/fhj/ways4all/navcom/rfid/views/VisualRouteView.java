/*
 * Draws every tag of a route as a circle of radius 2 at the tag's x and y, using the base view's
 * area paint.
 */
package at.fhj.ways4all.navcom.rfid.views;

import android.content.Context;
import android.graphics.Canvas;

import at.fhj.ways4all.navcom.common.view.AbstractWays4AllView;
import at.fhj.ways4all.navcom.rfid.model.Model;
import at.fhj.ways4all.navcom.rfid.model.Tag;

import java.util.Vector;

public class VisualRouteView extends AbstractWays4AllView {
	
	private Vector<Tag> tagsRoute;
	
	public VisualRouteView(Context context, Model model, Vector<Tag> tagsRoute) {
		super(context);
		this.tagsRoute = tagsRoute;
		
		
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		
		for(Tag tag: tagsRoute){
			canvas.drawCircle(tag.getX(), tag.getY(), 2, getPaintArea());		
		}
	}
	
	public void updateRoute(Vector<Tag> tagsRoute){
		
		// No redraw is requested here; the new points appear on the view's next draw.
		this.tagsRoute = tagsRoute;
		
		
	}

}
