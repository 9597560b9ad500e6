/*
 * Drives the home screen under Robolectric as a user would: launch() builds it from a launcher
 * intent, Touch sends finger events to its content view, and the shadows of the activity, its
 * text-to-speech and the toast record what it spoke, started or showed. One test covers the four
 * quadrants and the other the options menu; the static helpers opened and content are
 * package-visible.
 */
package at.fhj.ways4all.navcom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.rfid.RFIDActivity;
import at.fhj.ways4all.navcom.routing.RoutingActivity;
import at.fhj.ways4all.navcom.test.TestActivity;
import at.fhj.ways4all.navcom.wlancomm.activities.WLANActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen: started from the launcher, its four quadrants and its menu. */
@RunWith(RobolectricTestRunner.class)
public class NavcomActivityTest {

	/**
	 * The intent carries the MAIN action and LAUNCHER category, so the activity starts the same
	 * way a tap on the launcher icon starts it.
	 */
	private NavcomActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("at.fhj.ways4all.navcom", NavcomActivity.class.getName());
		// setup() runs the whole create, start and resume sequence, so the view exists and is laid
		// out when this returns.
		NavcomActivity home = Robolectric.buildActivity(NavcomActivity.class, launcher).setup().get();
		// Idling the main looper runs the work posted during start-up before the test touches the
		// view.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/**
	 * Each call takes the oldest started intent not yet read, so one started activity answers
	 * exactly one call; with none started, getComponent is called on null and the test fails.
	 */
	static String opened(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** The view an activity has set as its content. */
	@SuppressWarnings("unchecked")
	static <V extends View> V content(Activity a) {
		// The child at index 0 of the android.R.id.content frame is the view given to
		// setContentView; the unchecked cast lets callers assign it to whatever view type they
		// expect.
		return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void quadrantsSpeakOnTouchAndOpenTheirScreensOnDoubleTap() {
		NavcomActivity home = launch();
		NavcomView view = content(home);

		// A single tap only speaks the quadrant's title; for the top-left quadrant that is the
		// navcom_ovroute string.
		NavItem topLeft = view.getNavItemTopLeft();
		Touch.tap(view, topLeft.getArea());
		assertEquals(home.getString(R.string.navcom_ovroute), shadowOf(view.tts).getLastSpokenText());

		Object[][] quadrants = { { topLeft, RoutingActivity.class }, { view.getNavItemTopRight(), RFIDActivity.class },
				{ view.getNavItemBottomLeft(), WLANActivity.class }, { view.getNavItemBottomRight(), TestActivity.class } };
		// Each double tap must start exactly one activity, because opened() consumes one started
		// intent per row, in the same order as the rows.
		for (Object[] q : quadrants) {
			Touch.doubleTap(view, ((NavItem) q[0]).getArea());
			assertEquals(((Class<?>) q[1]).getName(), opened(home));
		}
		// The loop's last double tap was on the bottom-right quadrant, so the last spoken text is
		// its title, a space and the chosen string.
		assertEquals(view.getNavItemBottomRight().getTitle() + " " + home.getString(R.string.chosen),
				shadowOf(view.tts).getLastSpokenText());
	}

	@Test
	public void menuShowsAboutOpensSettingsAndExits() {
		NavcomActivity home = launch();
		// The about item shows a toast whose text begins with the app name; settings then starts
		// SettingsActivity, and exit must leave the home activity finishing.
		shadowOf(home).clickMenuItem(R.id.about);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ways4All - Navcom"));
		shadowOf(home).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), opened(home));
		shadowOf(home).clickMenuItem(R.id.exit);
		assertTrue(home.isFinishing());
	}
}
