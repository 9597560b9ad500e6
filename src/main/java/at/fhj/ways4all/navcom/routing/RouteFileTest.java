/*
 * Declares an activity that adds nothing to the platform Activity class.
 */
package at.fhj.ways4all.navcom.routing;

import android.app.Activity;

public class RouteFileTest extends Activity{
	
}
