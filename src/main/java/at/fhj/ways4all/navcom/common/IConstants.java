/*
 * Gathers constants shared across the program into one interface, so any class that implements or
 * references it reads the same keys, codes, colours and sizes. It has no methods and no state
 * beyond these final values.
 */
package at.fhj.ways4all.navcom.common;

import java.util.UUID;

public interface IConstants {

	
	public static final String APPLICATION_INFO = "Ways4All - Navcom (C) 2011\nhttp://www.project.example\nAuthor A, Author B, Author C";

	
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	public static final String SETTINGS_NAME = "ways4all_settings";
	
	public static final String ROUTING_SHARED_PREFENCES = "SharedPreferencesRouting";
	
	/**
	 * The routing values 0 to 2 are distinct only within this group. Later groups reuse the same
	 * small integers, so a value means something only next to the group it came from.
	 */
	public static final int ROUTING_FIRST_TAG  = 0;
	public static final int ROUTING_FOUND_NO_ROUTE  = 1;
	public static final int ROUTING_FOUND_ROUTE = 2;
	
	public static final String ROUTING_URL = "http://routing.example";
	
	/**
	 * The request codes run from 1 to 10 with no repeats, so code that switches on them can tell
	 * every request apart.
	 */
	public static final int INTENT_REQUEST_ENABLE_BLUETOOTH = 1;
	public static final int INTENT_REQUEST_BLUETOOTH = 2;
	public static final int INTENT_REQUEST_TAGLIST_ROUTEFROM = 3;
	public static final int INTENT_REQUEST_TAGLIST_ROUTETO = 4;
	public static final int INTENT_REQUEST_TAGLIST_READERTO = 5;
	public static final int INTENT_REQUEST_TAGLIST_STATIONONLINE = 6;
	public static final int INTENT_REQUEST_TAGLIST_STATIONLOCAL  = 7;
	public static final int INTENT_REQUEST_TAGLIST_WLANLIST = 8;
	public static final int INTENT_REQUEST_TAGLIST_WLANCOMM = 9;
	public static final int INTENT_REQUEST_TAGLIST_WLANASK = 10;
		
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	
	public static final int DEVICE_RFID_PETSCAN = 0;
	public static final int DEVICE_RFID_GAO = 1;	
	public static final int DEVICE_RFID_GAO2 = 2;
	
	
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	
	/**
	 * Both UUIDs are parsed once, when the interface is initialised. UUID.fromString throws
	 * IllegalArgumentException on a malformed string, and that would make class initialisation
	 * fail.
	 */
	public static final UUID UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"); 
	public static final UUID UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66"); 
	
	public static final int DOUBLETOUCH_TIME = 300;
	
	/**
	 * Colours are "#RRGGBB" hex strings. Page up and page down hold the same value, as do page
	 * start and page end, but each is its own constant, so changing one of a pair leaves the other
	 * as it was.
	 */
	public static final String COLOR_PAGEUP= "#B6E87C";
	public static final String COLOR_PAGEDOWN = "#B6E87C";
	public static final String COLOR_PAGESTART = "#F42E1F";
	public static final String COLOR_PAGEEND = "#F42E1F";
	
	/**
	 * COLOR_LISTITEM has the same value as COLOR_WAYS4ALL_ORANGE, but the two are separate
	 * constants.
	 */
	public static final String COLOR_LISTITEM = "#DA681B";
	public static final String COLOR_LISTITEM_ODD = "#D48A57";
	
	public static final String COLOR_WAYS4ALL_ORANGE = "#DA681B";
	
	
	public static final int LISTITEM_HEIGHT = 80;
	
}
