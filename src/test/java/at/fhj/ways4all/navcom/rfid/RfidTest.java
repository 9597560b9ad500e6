/*
 * Exercises the RFID screens end to end under Robolectric. open() starts the RFID menu and double
 * taps one of its quadrants to reach a screen, pick() follows a quadrant that asks for a result
 * into its list activity, chooses a row there and feeds the result back, and the assertions read
 * the shared NavcomApplication or the spoken text. Station, route and profile state live in that
 * application object, so tests that need a station set it before opening any screen.
 */
package at.fhj.ways4all.navcom.rfid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.Touch;
import at.fhj.ways4all.navcom.common.IDemoData;
import at.fhj.ways4all.navcom.common.IRouting.PROFILE;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchListView;
import at.fhj.ways4all.navcom.common.view.AbstractTalkingTouchView;
import at.fhj.ways4all.navcom.rfid.avtivities.ProfileActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.RouteActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.RouteFromListActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.RouteResultListActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.RouteToListActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.StationActivity;
import at.fhj.ways4all.navcom.rfid.avtivities.StationLocalListActivity;
import at.fhj.ways4all.navcom.rfid.model.Model;
import at.fhj.ways4all.navcom.rfid.model.Route;
import at.fhj.ways4all.navcom.rfid.model.Tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Indoor RFID navigation: route from/to lists and calculation, local station list, profile list. */
@RunWith(RobolectricTestRunner.class)
public class RfidTest {

	/**
	 * Robolectric gives each test a fresh application, so values set here do not carry over
	 * between tests.
	 */
	private final NavcomApplication app = (NavcomApplication) RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	private static <V extends View> V content(Activity a) {
		return (V) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static <A extends Activity> A start(Class<A> type, Intent intent) {
		// A null intent lets Robolectric build the activity with a default intent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens a screen of the RFID menu by its quadrant, as from the home screen's top right. */
	private static <A extends Activity> A open(Class<A> type, int quadrant) {
		// Quadrant indexes 0 to 3 are top left, top right, bottom left and bottom right, in the
		// order of the items array.
		RFIDActivity rfid = start(RFIDActivity.class, null);
		AbstractTalkingTouchView view = content(rfid);
		NavItem[] items = { view.getNavItemTopLeft(), view.getNavItemTopRight(), view.getNavItemBottomLeft(),
				view.getNavItemBottomRight() };
		Touch.doubleTap(view, items[quadrant].getArea());
		// The new screen is built from exactly the intent the menu started, so it gets the same
		// extras.
		Intent started = shadowOf(rfid).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return start(type, started);
	}

	/** Double taps a quadrant that opens a list for a result, chooses a row there and returns to the caller. */
	private static Activity pick(Activity caller, RectF quadrant, Class<? extends Activity> list, int row) {
		Touch.doubleTap(content(caller), quadrant);
		// The quadrant must start its list with startActivityForResult; this call consumes that
		// request and fails the cast-free check if another screen was asked for.
		IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(list.getName(), asked.intent.getComponent().getClassName());
		Activity chooser = start(list, asked.intent);
		// Rows count from 0 below the list's top item, and a double tap on a row chooses it, which
		// must finish the list.
		Touch.doubleTap(content(chooser), Touch.row((AbstractTalkingTouchListView) content(chooser), row));
		assertTrue(chooser.isFinishing());
		// Hands the list's result code and intent back to the caller as its onActivityResult would
		// receive them, which is what updates the caller's quadrant titles.
		shadowOf(caller).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return chooser;
	}

	private static String lastSpoken(Activity a) throws Exception {
		// The tts field is private to each activity, so it is read through reflection;
		// getDeclaredField looks only in the activity's own class, not its superclasses.
		Field tts = a.getClass().getDeclaredField("tts");
		tts.setAccessible(true);
		return shadowOf((TextToSpeech) tts.get(a)).getLastSpokenText();
	}

	@Test
	public void routeFromAndToListsThenCalculateListsTheWay() {
		app.setStation("mensa");
		RouteActivity route = open(RouteActivity.class, 0);
		AbstractTalkingTouchView view = content(route);
		// At station mensa, row 0 of the from-list gives the title Von Ost and row 1 of the
		// to-list gives Nach Sued.
		pick(route, view.getNavItemTopLeft().getArea(), RouteFromListActivity.class, 0);
		assertEquals("Von Ost", view.getNavItemTopLeft().getTitle());
		pick(route, view.getNavItemTopRight().getArea(), RouteToListActivity.class, 1);
		assertEquals("Nach Sued", view.getNavItemTopRight().getTitle());

		// The bottom-left quadrant calculates the route; its steps are in the application when the
		// result list starts, the first at the start tag and the last at the destination.
		Touch.doubleTap(view, view.getNavItemBottomLeft().getArea());
		Intent result = shadowOf(route).getNextStartedActivity();
		assertEquals(RouteResultListActivity.class.getName(), result.getComponent().getClassName());
		List<ListItem> steps = app.getListitemsRouteResult();
		assertEquals("@Ost", ((Tag) steps.get(0).getValue()).getName());
		assertEquals("@Sued", ((Tag) steps.get(steps.size() - 1).getValue()).getName());
		AbstractTalkingTouchListView list = content(start(RouteResultListActivity.class, result));
		// A single tap on the first row speaks that step's title without choosing it.
		Touch.tap(list, Touch.row(list, 0));
		assertEquals(steps.get(0).getTitle(), shadowOf(list.tts).getLastSpokenText());
	}

	@Test
	public void aRouteToItsOwnStartIsNotFound() throws Exception {
		app.setStation("mensa");
		RouteActivity route = open(RouteActivity.class, 0);
		AbstractTalkingTouchView view = content(route);
		// Row 2 in both lists is the same point, so start and destination are equal; the
		// calculation must start nothing and speak rfid_route_not_found instead.
		pick(route, view.getNavItemTopLeft().getArea(), RouteFromListActivity.class, 2);
		pick(route, view.getNavItemTopRight().getArea(), RouteToListActivity.class, 2);
		// Drops the intents left by the earlier picks so the null check below sees only what the
		// calculation started.
		shadowOf(route).clearNextStartedActivities();
		Touch.doubleTap(view, view.getNavItemBottomLeft().getArea());
		assertEquals(null, shadowOf(route).getNextStartedActivity());
		assertEquals(route.getString(R.string.rfid_route_not_found), lastSpoken(route));
	}

	@Test
	public void localStationListSetsTheStation() {
		StationActivity station = open(StationActivity.class, 2);
		AbstractTalkingTouchView view = content(station);
		// Row 2 of the local list is station b115c; choosing it sets the station and its IDemoData
		// array in the application and also finishes the station screen.
		pick(station, view.getNavItemTopRight().getArea(), StationLocalListActivity.class, 2);
		assertEquals("b115c", app.getStation());
		assertArrayEquals(IDemoData.B115C, app.getStationdata());
		assertTrue(station.isFinishing());
	}

	@Test
	public void chosenProfileIsTheOneTheRoutingReads() {
		ProfileActivity profile = open(ProfileActivity.class, 3);
		AbstractTalkingTouchListView list = content(profile);
		// Row 1 of the profile list is the blind profile.
		Touch.doubleTap(list, Touch.row(list, 1));
		assertTrue(profile.isFinishing());
		assertEquals(PROFILE.BLIND, PROFILE.getProfile(app.getProfileId()));

		// after a restart the routing still uses it: the only way from 1 to 2 is for blind people
		NavcomApplication restarted = new NavcomApplication();
		// A second application attached to the same base context reads its settings in onCreate,
		// so the profile id must outlast the first instance.
		shadowOf(restarted).callAttach(app.getBaseContext());
		restarted.onCreate();
		// A model with a single way, from 1 to 2; two route tags show the route was found with the
		// profile the restarted application reports.
		Route route = new Route(new Model(new String[] { "#1|A|0|2|B|0|10|4|4" }));
		route.calculateWays(1, 2, PROFILE.getProfile(restarted.getProfileId()));
		assertEquals(2, route.getRoutetags().size());
	}

	@Test
	public void aListLaidOutLowerThanOneRowDoesNotCrashAndLaysOutAgainWhenHigher() {
		AbstractTalkingTouchListView list = content(start(ProfileActivity.class, null));
		// A 50-pixel-high layout is lower than one row; the view must survive it, and the later
		// 800-pixel layout must recompute the page to 8 rows.
		list.layout(0, 0, 480, 50);
		list.layout(0, 0, 480, 800);
		assertEquals(8, list.getListItemsPerPage());
	}

	@Test
	public void aDoubleTapWhileSpeakingReturnsAtOnceAndChoosesOnceSpeechHasEnded() {
		ProfileActivity profile = start(ProfileActivity.class, null);
		AbstractTalkingTouchListView list = content(profile);
		// A one-element array, so the anonymous TextToSpeech can count its calls to isSpeaking.
		int[] checks = { 0 };
		list.tts = new TextToSpeech(profile, null) {
			@Override
			public boolean isSpeaking() {
				return checks[0]++ < 2; // the confirmation is still being spoken at the first two checks
			}
		};
		// While speech is reported the double tap returns without choosing; idling the looper for
		// a second runs the postponed checks until isSpeaking turns false, and then the choice
		// finishes the activity.
		Touch.doubleTap(list, Touch.row(list, 1));
		assertFalse(profile.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(profile.isFinishing());
	}
}
