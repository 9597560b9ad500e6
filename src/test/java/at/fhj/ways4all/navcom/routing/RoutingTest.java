/*
 * Drives the routing screens in Robolectric against a routing server that runs as a separate JVM
 * process for the whole class. Before a query, the URL the server printed is written into the
 * settings_routing_url preference, so RoutingSettingActivity sends its request there. The reply
 * shown in tvResult is then compared with the route file the app keeps under the name myRoutefile.
 * Other tests cover the von/nach text input round trip through activity results, the save, load
 * and show menu items, the route list's tap and double-tap feedback, and what a failed query
 * leaves behind.
 */
package at.fhj.ways4all.navcom.routing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import at.fhj.ways4all.navcom.NavcomView;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.Touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Public-transport routing: the von/nach text input, the route query against the routing server
 * stand-in (stubs/routing), the route file menu and the list of the saved route's segments.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	/**
	 * One server process serves every test in the class; startRoutingServer starts it and
	 * stopRoutingServer destroys it.
	 */
	private static Process server;
	/**
	 * Base URL taken from the server's first output line; only the successful query test writes it
	 * into the preferences.
	 */
	private static String serverUrl;

	@BeforeClass
	public static void startRoutingServer() throws Exception {
		// Runs the server source file with the current JVM's own java launcher and passes it the
		// argument 0; stderr is merged so an error message also arrives on the stream read below.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/routing/RoutingServer.java", "0").redirectErrorStream(true).start();
		// Blocks until the server prints its first line; if the process exits first, readLine
		// returns null and the next line throws.
		String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		serverUrl = first.substring(first.indexOf("http://"));
	}

	@AfterClass
	public static void stopRoutingServer() {
		// destroy only signals the process, and nothing waits for it to exit.
		server.destroy();
	}

	/**
	 * Returns the activity's root view, the single child of the android.R.id.content frame, cast
	 * unchecked to the type the caller assigns it to; a wrong type fails with ClassCastException
	 * at the call site.
	 */
	@SuppressWarnings("unchecked")
	private static <V extends View> V content(Activity a) {
		return (V) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static <A extends Activity> A start(Class<A> type, Intent intent) {
		// setup drives the activity through create, start, resume and visible, so its views exist
		// and are attached; a null intent gives it a default one.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A finger down and up on the button, as on the screen, then the main thread runs what it posted. */
	private static void press(View button) {
		// Both events carry the same timestamps so they form one gesture, and the button's own
		// touch handling runs instead of a direct performClick.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		// Runs what the click posted to the main looper, such as a toast or the start of the
		// query.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills in the query form, presses the button and waits for the reply. */
	private static RoutingSettingActivity query(String from, String to) throws InterruptedException {
		// A fresh form each call; the two fields are filled before the press so the request
		// carries both texts.
		RoutingSettingActivity form = start(RoutingSettingActivity.class, null);
		((EditText) form.findViewById(R.id.edFrom)).setText(from);
		((EditText) form.findViewById(R.id.edTo)).setText(to);
		press(form.findViewById(R.id.btnRoute));
		TextView result = (TextView) form.findViewById(R.id.tvResult);
		// Polls at most 200 times at 50 ms, about ten seconds, until tvResult is non-empty; each
		// round idles the main looper so results posted from another thread get delivered. On
		// timeout the form comes back with an empty result and the caller's assertions fail.
		for (int i = 0; i < 200 && result.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return form;
	}

	/**
	 * Reads the route file back through the same handler class, by the name myRoutefile, so
	 * assertions compare exact file content.
	 */
	private static String routeFile() {
		RoutingFileHandler file = new RoutingFileHandler(RuntimeEnvironment.getApplication());
		file.setFileName("myRoutefile");
		file.loadFile();
		return file.getFileData();
	}

	/**
	 * Top-left tile asks for the origin and top-right for the destination; the test expects
	 * request codes 123 and 456 and the fromto extra from or to.
	 */
	@Test
	public void vonAndNachReturnTheEnteredText() {
		RoutingActivity routing = start(RoutingActivity.class, null);
		NavcomView view = content(routing);
		// Each row holds the expected fromto extra, the text typed, and the title the tile must
		// show afterwards.
		String[][] cases = { { "from", "Hauptplatz", "von Hauptplatz" }, { "to", "Jakominiplatz", "nach Jakominiplatz" } };
		for (String[] c : cases) {
			boolean from = c[0].equals("from");
			Touch.doubleTap(view, from ? view.getNavItemTopLeft().getArea() : view.getNavItemTopRight().getArea());
			IntentForResult asked = shadowOf(routing).getNextStartedActivityForResult();
			assertEquals(from ? 123 : 456, asked.requestCode);
			assertEquals(c[0], asked.intent.getStringExtra("fromto"));

			// The input activity gets the very intent the routing screen asked with, so it sees
			// the same fromto extra.
			RoutingTextInput input = start(RoutingTextInput.class, asked.intent);
			((EditText) input.findViewById(R.id.edtTextInput)).setText(c[1]);
			((Button) input.findViewById(R.id.btnTextInput)).performClick();
			assertTrue(input.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());

			// Robolectric does not pass results between activities by itself; receiveResult hands
			// the input's code and data to the routing activity.
			shadowOf(routing).receiveResult(asked.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
			assertEquals(c[2], (from ? view.getNavItemTopLeft() : view.getNavItemTopRight()).getTitle());
		}
	}

	@Test
	public void routeQueryShowsAndSavesTheReplyAndRouteListShowsItsSegments() throws Exception {
		// Points the app at the running server; commit writes synchronously, so the value is in
		// place before the form starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("settings_routing_url", serverUrl).commit();
		RoutingActivity routing = start(RoutingActivity.class, null);
		NavcomView view = content(routing);
		// The bottom-right tile must open the query form; only the target class is checked, and
		// query then builds a fresh form.
		Touch.doubleTap(view, view.getNavItemBottomRight().getArea());
		assertEquals(RoutingSettingActivity.class.getName(),
				shadowOf(routing).getNextStartedActivity().getComponent().getClassName());

		RoutingSettingActivity form = query("Hauptplatz", "Jakominiplatz");
		String reply = ((TextView) form.findViewById(R.id.tvResult)).getText().toString();
		// The reply must echo the entered addresses in origin and destination elements; the reply
		// is the assertion message so a failure shows it.
		assertTrue(reply, reply.contains("<origin><address>Hauptplatz</address>"));
		assertTrue(reply, reply.contains("<destination><address>Jakominiplatz</address>"));
		// A successful query stores the reply unchanged as the route file.
		assertEquals(reply, routeFile());

		shadowOf(form).clickMenuItem(R.id.routefile_show);
		Intent show = shadowOf(form).getNextStartedActivity();
		assertEquals(RouteList.class.getName(), show.getComponent().getClassName());
		RouteList list = start(RouteList.class, show);
		RoutingListView rows = content(list);
		// Row 0 is the first segment; a single tap speaks it as type: from - to, here the walk to
		// the stop.
		Touch.tap(rows, Touch.row(rows, 0));
		assertEquals("Fußweg: Hauptplatz - Haltestelle Hauptplatz", shadowOf(rows.tts).getLastSpokenText());
		// A double tap on row 1 must show a toast with the bus segment after the prefix item1, so
		// the double-tap path is checked apart from the spoken one.
		Touch.doubleTap(rows, Touch.row(rows, 1));
		assertEquals("item1Bus: Haltestelle Hauptplatz - Haltestelle Jakominiplatz", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuSavesLoadsAndShowsARouteOfOneSegment() {
		// Minimal route document: one route with a single Bus segment from A to B.
		String oneSegment = "<routing><origin><address>A</address><city>G</city><lat>47</lat><lon>15</lon></origin>"
				+ "<destination><address>B</address><city>G</city><lat>47.1</lat><lon>15.1</lon></destination>"
				+ "<route><duration>9</duration><distance>1</distance><changes>0</changes><segment><transporttype>Bus</transporttype>"
				+ "<pointfrom><name>A</name></pointfrom><pointto><name>B</name></pointto></segment></route></routing>";
		RoutingSettingActivity form = start(RoutingSettingActivity.class, null);
		TextView result = (TextView) form.findViewById(R.id.tvResult);
		result.setText(oneSegment);
		// Save writes what tvResult holds; after clearing it, load must restore the exact same
		// text.
		shadowOf(form).clickMenuItem(R.id.save_routefile);
		assertEquals(oneSegment, routeFile());
		result.setText("");
		shadowOf(form).clickMenuItem(R.id.load_routefile);
		assertEquals(oneSegment, result.getText().toString());

		shadowOf(form).clickMenuItem(R.id.routefile_show);
		RoutingListView rows = content(start(RouteList.class, shadowOf(form).getNextStartedActivity()));
		Touch.tap(rows, Touch.row(rows, 0));
		// One segment gives one row, spoken as Bus: A - B.
		assertEquals("Bus: A - B", shadowOf(rows.tts).getLastSpokenText());
	}

	@Test
	public void aFailedQueryShowsTheErrorAndLeavesNoRoute() throws Exception {
		// The URL points at a loopback port the test expects no server on, so the request fails.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("settings_routing_url", "http://127.0.0.1:1").commit();
		RoutingSettingActivity form = query("Hauptplatz", "Jakominiplatz");
		String reply = ((TextView) form.findViewById(R.id.tvResult)).getText().toString();
		// The error appears as text in tvResult: non-empty shows that query's wait ended on it,
		// and not starting with < tells it apart from an XML reply.
		assertTrue(reply, reply.length() > 0 && !reply.startsWith("<"));
		// Started without an intent; with no route saved, the first row must speak no Data.
		RoutingListView rows = content(start(RouteList.class, null));
		Touch.tap(rows, Touch.row(rows, 0));
		assertEquals("no Data", shadowOf(rows.tts).getLastSpokenText());
	}

	@Test
	public void aFailedQueryKeepsTheSavedRoute() throws Exception {
		RoutingFileHandler saved = new RoutingFileHandler(RuntimeEnvironment.getApplication());
		saved.setFileName("myRoutefile");
		// A route is saved first so the failed query has something it must leave alone.
		saved.setFileData("<routing><route><duration>9</duration></route></routing>");
		saved.saveFile();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("settings_routing_url", "http://127.0.0.1:1").commit();
		query("Hauptplatz", "Jakominiplatz");
		// The file content must be exactly what was saved before the query.
		assertEquals("<routing><route><duration>9</duration></route></routing>", routeFile());
	}

	@Test
	public void anEmptyLocomotionTypeAsksForANumber() throws Exception {
		RoutingSettingActivity form = start(RoutingSettingActivity.class, null);
		((EditText) form.findViewById(R.id.edLocType)).setText("");
		press(form.findViewById(R.id.btnRoute));
		assertEquals("Locomotion type and response format must be numbers", ShadowToast.getTextOfLatestToast());
	}
}
