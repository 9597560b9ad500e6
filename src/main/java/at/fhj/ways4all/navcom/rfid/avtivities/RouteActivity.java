/*
 * Lets the user pick a departure and a destination tag, runs the route calculation and passes the
 * resulting tags to a result list. Each choice list is built from the model and stored in the
 * application object before its list activity is started for a result. onActivityResult then looks
 * up the id stored in the application and puts that Tag on the matching navigation item. makeRoute
 * reads the two tags back from those items, so the items hold the selection between touches. One
 * TextToSpeech instance, created in onCreate and shut down in onDestroy, speaks every audible
 * message.
 */
package at.fhj.ways4all.navcom.rfid.avtivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import at.fhj.ways4all.navcom.NavcomApplication;
import at.fhj.ways4all.navcom.R;
import at.fhj.ways4all.navcom.common.IConstants;
import at.fhj.ways4all.navcom.common.IRouting;
import at.fhj.ways4all.navcom.common.model.ListItem;
import at.fhj.ways4all.navcom.common.model.NavItem;
import at.fhj.ways4all.navcom.common.tools.RFIDParser;
import at.fhj.ways4all.navcom.common.view.TalkingTouchViewListener;
import at.fhj.ways4all.navcom.rfid.model.Model;
import at.fhj.ways4all.navcom.rfid.model.Route;
import at.fhj.ways4all.navcom.rfid.model.Tag;
import at.fhj.ways4all.navcom.rfid.model.Way;
import at.fhj.ways4all.navcom.rfid.views.RouteView;

import java.util.List;
import java.util.Vector;

/**
 * Acts as its own speech-engine init listener and as the listener for touches on the four
 * navigation items of its RouteView.
 */
public class RouteActivity extends Activity implements IConstants, TextToSpeech.OnInitListener,
TalkingTouchViewListener {
	// Debugging
	private static final String TAG = "RouteActivity";
	private static final boolean D = true;

	// View drawing
	private RouteView view;
	/**
	 * Built from the application's station data and rebuilt on every resume.
	 */
	private Model model;
	/**
	 * Bound to the current model and rebuilt with it in onResume; after makeRoute it holds the
	 * tags of the last calculation.
	 */
	private Route route;
	private List<Way> ways = new Vector<Way>();

	private RFIDParser parserRFID;

	/**
	 * Shared by the screen announcement, the missing-choice messages in makeRoute and the
	 * route-not-found message.
	 */
	private TextToSpeech tts;

	// gets executed when the route activity starts
	// starts the route view and sets the navigation buttons
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title joins the section name and this screen's name with '>'.
		setTitle(getResources().getString(R.string.dialogs_rfidactivity) + ">"
				+ getResources().getString(R.string.dialogs_routeactivity));
		if (D) Log.e(TAG, "++ ON CREATE ++");

		parserRFID = new RFIDParser();

		model = new Model(
				((NavcomApplication) getApplicationContext()).getStationdata());

		route = new Route(model);
		view = new RouteView(this);
		// The names are the keys that updateTalkingTouchView compares, ignoring case; the titles
		// are what is shown, and onActivityResult later extends the from and to titles with the
		// chosen tag name.
		view.getNavItemTopLeft().setName("from");
		view.getNavItemTopLeft().setTitle(getResources().getString(R.string.rfid_from));
		view.getNavItemTopRight().setName("to");
		view.getNavItemTopRight().setTitle(getResources().getString(R.string.rfid_to));
		view.getNavItemBottomLeft().setName("calculate");
		view.getNavItemBottomLeft().setTitle(getResources().getString(R.string.rfid_calculate_route));
		view.getNavItemBottomRight().setName("test");
		view.getNavItemBottomRight().setTitle(getResources().getString(R.string.rfid_reset_route));
		setContentView(view);

		view.requestFocus();
		// Touches on the navigation items come back through updateTalkingTouchView.
		view.addTalkingTouchViewListener(this);

		// Initialize the TextToSpeech service
		if (tts == null) {
			tts = new TextToSpeech(getBaseContext(),
					this);
		}
	}

	// implements the functions of the navigation buttons
	// opens the corresponding activity and sets the local parameters
	// calls the function to calculate the route and if no route could be
	// calculated it send a feedback to the user
	// otherwise it presents the result of the route calculation
	@Override
	public void updateTalkingTouchView(NavItem item) {

		// Display the item's title in a toast
		Context context = getApplicationContext();
		// Every touch first shows the item's title, including touches whose name matches no branch
		// below.
		CharSequence text = item.getTitle();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();

		// choose the departure
		if (item.getName().equalsIgnoreCase("from")) {

			// The list travels to the next activity through the application object, not through
			// intent extras.
			Vector<ListItem> list = new Vector<ListItem>();
			ListItem li;
			for (Tag tag : model.getDepartures()) {
				li = new ListItem();
				li.setId((tag).getId());
				li.setName((tag).getName());
				// Only the displayed title loses one leading '*' or '@'; id and raw name are kept,
				// so a tag named "*Hall" is shown as "Hall".
				li.setTitle(tag.getName().replaceFirst("^[*@]", ""));
				li.setColor(Color.parseColor("#DA681B"));

				list.add(li);
			}
			((NavcomApplication) getApplicationContext()).setListitemsRouteFrom(list);
			Log.i("intent", " intent");
			Intent i1 = new Intent();
			i1.setClass(this, RouteFromListActivity.class);

			// The request code is what onActivityResult uses to tell which choice came back.
			startActivityForResult(i1, INTENT_REQUEST_TAGLIST_ROUTEFROM);
		}

		// choose the destination
		if (item.getName().equalsIgnoreCase("to")) {

			Vector<ListItem> list = new Vector<ListItem>();
			ListItem li;
			// Built like the departure list, but from the destinations and without a set colour.
			for (Tag tag : model.getDestinations()) {
				li = new ListItem();
				li.setId((tag).getId());
				li.setName((tag).getName());
				li.setTitle(tag.getName().replaceFirst("^[*@]", ""));
				list.add(li);
			}
			((NavcomApplication) getApplicationContext()).setListitemsRouteTo(list);
			Log.i("intent", " intent");
			Intent i1 = new Intent();
			i1.setClass(this, RouteToListActivity.class);

			startActivityForResult(i1, INTENT_REQUEST_TAGLIST_ROUTETO);
		}

		// calculate route
		if (item.getName().equalsIgnoreCase("calculate")) {
			// makeRoute returns false only when a choice is missing, and it has already toasted
			// and spoken the reason in that case.
			if (!makeRoute()) {
				Toast.makeText(getApplicationContext(),
						"Could not calculate route!", Toast.LENGTH_LONG)
						.show();
			} else {
				// A calculation that ran can still yield no tags; that case is reported by speech
				// only.
				if (route.getRoutetags().size() != 0) {

					Vector<ListItem> list = new Vector<ListItem>();
					ListItem li;
					for (Tag tag : route.getRoutetags()) {
						li = new ListItem();
						// Each result item carries the Tag itself as its value and the tag's
						// resource-based message as its title.
						li.setValue(tag);
						li.setName((tag).getName());
						li.setTitle((tag).getMessage(getResources()));

						list.add(li);
					}
					((NavcomApplication) getApplicationContext())
							.setListitemsRouteResult(list);
					Log.i("intent", " intent");
					Intent i1 = new Intent();
					i1.setClass(this, RouteResultListActivity.class);
					// Started without a request code, so no result comes back from the result
					// list.
					startActivity(i1);

				} else {
					tts.speak(getResources().getString(R.string.rfid_route_not_found), TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}

	}

	/**
	 * Returns true once both tags are set and route has been recalculated with the profile for the
	 * application's profile id. Departure is checked first, so with neither chosen only the
	 * missing departure is reported.
	 */
	private boolean makeRoute() {
		boolean success = false;

		// fetch the from and to values
		Tag tagFrom = (Tag) view.getNavItemTopLeft().getValue();
		Tag tagTo = (Tag) view.getNavItemTopRight().getValue();

		// check if from and to have been chosen before calculating the route
		if (tagFrom == null) {
			Context context = getApplicationContext();
			CharSequence text = "No from chosen!";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			tts.speak(getResources().getString(R.string.rfid_route_no_from), TextToSpeech.QUEUE_FLUSH, null);
		} else if (tagTo == null) {
			Context context = getApplicationContext();
			CharSequence text = "No to chosen!";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			tts.speak(getResources().getString(R.string.rfid_route_no_to), TextToSpeech.QUEUE_FLUSH, null);
		} else {
			success = true;
			// The result is not returned here; callers read it through route.getRoutetags().
			route.calculateWays(tagFrom.getId(), tagTo.getId(), IRouting.PROFILE.getProfile(((NavcomApplication) getApplicationContext()).getProfileId()));

			Log.e("Ways: " + route.getRoutetags().size(), "Fehler");
		}
		return success;
	}

	/*
	 * The from and to list activities store the user's choice in the
	 * application; set the navigation items and their titles accordingly
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode and data are not read; whatever id the application holds at this point is
		// looked up.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == INTENT_REQUEST_TAGLIST_ROUTEFROM) {
			// fetch from state
			Tag tag = model
					.getTagForId(((NavcomApplication) getApplicationContext()).getTagRouteFromId());
			// An id with no matching tag leaves the item's value and title as they were.
			if (tag != null) {
				view.getNavItemTopLeft().setValue(tag);
				view.getNavItemTopLeft().setTitle(getResources().getString(R.string.rfid_from) + " " + tag.getName().replaceFirst("^[*@]", ""));
			}

			// Redraws so the new title is shown.
			view.invalidate();
		}
		if (requestCode == INTENT_REQUEST_TAGLIST_ROUTETO) {
			// fetch to state
			Tag tag = model
					.getTagForId(((NavcomApplication) getApplicationContext()).getTagRouteToId());
			if (tag != null) {
				view.getNavItemTopRight().setValue(tag);
				view.getNavItemTopRight().setTitle(getResources().getString(R.string.rfid_to) + " " + tag.getName().replaceFirst("^[*@]", ""));
			}

			view.invalidate();
		}

	}

	// Implements TextToSpeech.OnInitListener.
	public void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		tts.setPitch(0.8f);
		tts.setSpeechRate(2f);
		// Pitch and rate above are set whatever the status; language and the announcement follow
		// only after success.
		if (status == TextToSpeech.SUCCESS) {
			tts.setLanguage(((NavcomApplication) getApplicationContext()).getLocale());
			tts.speak(getResources().getString(R.string.dialogs_routeactivity),TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		tts.speak(getResources().getString(R.string.dialogs_routeactivity),TextToSpeech.QUEUE_FLUSH, null);
		// Each resume rebuilds model and route from the application's station data at that moment,
		// dropping the previous calculation; the Tag objects already on the navigation items stay
		// in place.
		model = new Model(
				((NavcomApplication) getApplicationContext()).getStationdata());
		route = new Route(model);

	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			// Releases the speech engine.
			tts.shutdown();
		}
		super.onDestroy();
	}

}
