/*
 * Holds settings and state for the whole process; the activities reach it by casting
 * getApplicationContext. onCreate loads the persisted settings from the private "settings_w4a"
 * preferences and resolves the stored station name to its station data. Each persisted setter
 * commits to those preferences first and changes its field only if the commit succeeds. The route,
 * profile and WLAN lists and the tag ids are plain in-memory fields, lost when the process ends.
 * getLocalStationList rebuilds a fixed list of four stations on every call.
 */
package at.fhj.ways4all.navcom;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import at.fhj.ways4all.navcom.common.IDemoData;
import at.fhj.ways4all.navcom.common.IRouting;
import at.fhj.ways4all.navcom.common.ISettings;
import at.fhj.ways4all.navcom.common.model.ListItem;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class NavcomApplication extends Application implements ISettings, OnSharedPreferenceChangeListener{
	
	// Debugging
    @SuppressWarnings("unused")
	private static final String TAG = "NavcomApplication";
    private static final boolean D = true;

    // Member fields
	private boolean hiddenInterface = false;	
	/**
	 * This stays null until getLocale first runs; that call caches the device default locale, and
	 * nothing shown replaces it afterwards.
	 */
	private Locale locale = null;
	private String bluetoothDevice = "";
	private String station = "";
	/**
	 * This is null until a stored or set station name matches an entry of getLocalStationList.
	 * getStationdata hides that null by returning an empty array.
	 */
	private String [] stationdata; 
	private String debugURL;
	private int  debugPort;
	private Vector<ListItem> listitemsRouteFrom = null;
	private long tagRouteFromId = 0;
	private Vector<ListItem> listitemsRouteTo = null;
	private long tagRouteToId = 0;
	private Vector<ListItem> listitemsRouteResult = null;
	private long tagReaderToId = 0;
	private Vector<ListItem> listitemsWLAN = null;
	private long wlanId = 0;
	private Vector<ListItem> listitemsProfile = null;
	/**
	 * Starts as the NONE profile's number; onCreate replaces it with the stored value.
	 */
	private int  profileId = IRouting.PROFILE.NONE.getNumber();
	
	// Member objects
	private SharedPreferences preferences;
	
	
	@Override
	public void onCreate() {
        super.onCreate();
                
        // Load the shared preferences, based on its name
        this.preferences = getSharedPreferences("settings_w4a", Activity.MODE_PRIVATE);
        
        this.hiddenInterface = preferences.getBoolean("settings_hide_interfaces", false);           
        this.bluetoothDevice = preferences.getString("settings_bluetooth_device", "");          
        this.station = preferences.getString("settings_station", "");
        this.debugURL = preferences.getString("settings_debug_url","http://10.52.200.9:22222/");
        // The profile is stored as a string, so it is parsed back here. The default is the NONE
        // number as text, which gives NONE when nothing is stored.
        this.profileId = Integer.parseInt(preferences.getString("settings_profile", String.valueOf(IRouting.PROFILE.NONE.getNumber())));
        
        // The stored name is matched case-insensitively against the four stations; with an empty
        // or unknown name nothing matches, and stationdata stays null. The cast requires each
        // station's value to be a String array.
        for (Iterator<ListItem> iterator = getLocalStationList().iterator(); iterator.hasNext();) {
			ListItem listItem = iterator.next();
			if(listItem.getName().equalsIgnoreCase(this.station)){
				this.stationdata = (String[]) listItem.getValue();
			}
        }                
	}
           
	public boolean isHiddenInterface() {
		return hiddenInterface;
	}


	public void setHiddenInterface(boolean hasHiddenInterface) {
				
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("settings_hide_interfaces", hasHiddenInterface);
		// The field changes only after a successful commit, so a failed write leaves both the
		// stored and the in-memory value unchanged.
		if (editor.commit()){
			this.hiddenInterface = hasHiddenInterface;
		}
	}

	
	public Locale getLocale() {
		if(this.locale == null){
			this.locale = Locale.getDefault();
		}		
		return locale;
	}
	
	
	public String getBluetoothDevice() {
		return bluetoothDevice;
	}


	public void setBluetoothDevice(String bt_device) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("settings_bluetooth_device", bt_device);
		if(editor.commit()){
			this.bluetoothDevice = bt_device;
		}
	}


	public String getStation() {
		return station;
	}


	public void setStation(String station){
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("settings_station", station);
		// Here the preference is written even when the name matches no station. In that case
		// neither station nor stationdata changes, so the stored name and the field differ until
		// the next start reads it back.
		if(editor.commit()){
			for (Iterator<ListItem> iterator = getLocalStationList().iterator(); iterator.hasNext();) {
				ListItem stationItem = iterator.next();
				if(stationItem.getName().equalsIgnoreCase(station)){
					this.stationdata = (String[]) stationItem.getValue();
					this.station = station;
				}
	        } 			
		}
	}


	public int getProfileId() {
		return profileId;
	}


	/**
	 * Stored as a string under "settings_profile", which onCreate reads back at the next start.
	 */
	public void setProfileId(int id){
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("settings_profile", String.valueOf(id));
		if(editor.commit()){
			this.profileId = id;
		}
	}

	
	public String getDebugURL() {
		return debugURL;
	}


	public void setDebugURL(String debugurl) {
		
		SharedPreferences.Editor editor = preferences.edit();
		// String.valueOf turns a null URL into the text "null" in the preference, while the field
		// itself becomes null.
		editor.putString("settings_debug_url", String.valueOf(debugurl));
		if(editor.commit()){
			this.debugURL = debugurl;
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two keys are mirrored. The new value is passed through the setters, which
		// commit it and then update the field.
		if(key.equalsIgnoreCase("settings_hide_interfaces")){
			this.setHiddenInterface(sharedPreferences.getBoolean("settings_hide_interfaces", false));
		}
		if(key.equalsIgnoreCase("settings_bluetooth_device")){
			this.setBluetoothDevice(sharedPreferences.getString("settings_bluetooth_device", ""));
		}	}

	
	/**
	 * A new Vector with the same four stations is built on each call, so a caller's changes do not
	 * affect later calls.
	 */
	public Vector<ListItem> getLocalStationList(){		
		Vector<ListItem> stations = new Vector<ListItem>();
		ListItem hannover = new ListItem("hannover","Hannover");
		hannover.setValue(IDemoData.HANNOVER);
		stations.add(hannover);
		ListItem suedtirolerplatz = new ListItem("suedtirolerplatz","Südtirolerplatz");
		suedtirolerplatz.setValue(IDemoData.SUEDTIROLERPLATZ);
		stations.add(suedtirolerplatz);
		ListItem b115c = new ListItem("b115c","B115C");
		b115c.setValue(IDemoData.B115C);
		stations.add(b115c);
		ListItem mensa = new ListItem("mensa","Mensa");
		mensa.setValue(IDemoData.MENSA);
		stations.add(mensa);
		return stations;	
	}

	
	public Vector<ListItem> getListitemsRouteFrom() {
		return listitemsRouteFrom;
	}


	public void setListitemsRouteFrom(Vector<ListItem> listitemsRouteFrom) {
		this.listitemsRouteFrom = listitemsRouteFrom;
	}


	public Vector<ListItem> getListitemsRouteTo() {
		return listitemsRouteTo;
	}


	public void setListitemsRouteTo(Vector<ListItem> listitemsRouteTo) {
		this.listitemsRouteTo = listitemsRouteTo;
	}


	public long getTagRouteFromId() {
		return tagRouteFromId;
	}


	public void setTagRouteFromId(long tagRouteFromId) {
		this.tagRouteFromId = tagRouteFromId;
	}


	public long getTagRouteToId() {
		return tagRouteToId;
	}


	public void setTagRouteToId(long tagRouteToId) {
		this.tagRouteToId = tagRouteToId;
	}

	
	public Vector<ListItem> getListitemsRouteResult() {
		return listitemsRouteResult;
	}


	public void setListitemsRouteResult(Vector<ListItem> listitemsRouteResult) {
		this.listitemsRouteResult = listitemsRouteResult;
	}


	public long getTagReaderToId() {
		return tagReaderToId;
	}


	public void setTagReaderToId(long tagReaderToId) {
		this.tagReaderToId = tagReaderToId;
	}


	public String[] getStationdata() {
		// Returns an empty array rather than null when no station has been resolved, so callers
		// can iterate without a null check.
		return stationdata==null?new String[]{}:stationdata;
	}


	public void setStationdata(String[] stationdata) {
		this.stationdata = stationdata;
	}


	public Vector<ListItem> getListitemsProfile() {
		return listitemsProfile;
	}


	public void setListitemsProfile(Vector<ListItem> listitemsProfile) {
		this.listitemsProfile = listitemsProfile;
	}


	public Vector<ListItem> getListitemsWLAN() {
		return listitemsWLAN;
	}


	public void setListitemsWLAN(Vector<ListItem> listitemsWLAN) {
		this.listitemsWLAN = listitemsWLAN;
	}

	
	
}
