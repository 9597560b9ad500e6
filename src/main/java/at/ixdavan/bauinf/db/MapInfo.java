/*
 * Holds a map's label, description, creation time and creator, along with its versions stored by
 * each version's id. Versions come in through either addMapVersion overload. Lookups return null
 * when a version is absent. The current version is the one with the highest version number.
 */
package at.ixdavan.bauinf.db;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/** represents Informations of all Versions
 * (wrapper class for collection of map versions and their data)
 */
public class MapInfo {
	private String label = null;
	private String description = null; 
	private Date created = null;
	private UUID createdFrom = null;
	
	/**
	 * Keyed by each version's getId(), so adding a version with an id already present replaces the
	 * earlier one.
	 */
	private HashMap<Integer, Map> mapVersion = new HashMap<Integer, Map>();;
	// a variable id is not initialized at creation time
	private final Integer mapId;
	
	/**
	 * The id is final, so a MapInfo keeps the id it was built with.
	 */
	protected MapInfo (Integer mapIdin, String labelin, String desin, Date creationTime, UUID creator) {
		this.label = labelin;
		this.description = desin;
		this.mapId = mapIdin;
		this.created = creationTime;
		this.createdFrom = creator;
	}
		
	/**
	 * Leaves id, creation time and creator null, as for a map not yet stored.
	 */
	public MapInfo (String label, String des) {
		this(null, label, des, null, null);
	}
	
	public Date getCreatedTimestamp () {return this.created;}
	public UUID getCreatedFrom () {return this.createdFrom;}
	public String getLabel () {return this.label;} // return label of map
	public String getDescription () {return this.description;}
	public Integer getId () {return mapId;}
	
	/**
	 * HashMap.values() is a view backed by the map, in no particular order.
	 */
	public Collection<Map> getMapVersionsAll () {
		return mapVersion.values();
	}
	
	/**
	 * Gives null when no version has this id.
	 */
	public Map getMapVersion (int id) {
		return ((!mapVersion.isEmpty() && mapVersion.containsKey (id)) 
				? mapVersion.get (id) : null);
	}
	
	/**
	 * Scans every version for the largest version number, then looks that version up by its id.
	 * Because the scan starts at 0 and uses a strict greater-than, only positive numbers qualify,
	 * and on a tie the first one met in hash order wins. For example, versions numbered 1, 3 and 2
	 * give the one numbered 3. An empty map, or one where all numbers are 0 or less, gives null.
	 */
	public Map getMapVersionCurrent () {
		int versionNrCurrent = 0;
		int versionIdCurrent = 0;
		Set<java.util.Map.Entry<Integer, Map>> versions = mapVersion.entrySet();
		Iterator<java.util.Map.Entry<Integer, Map>> itr = versions.iterator();
		while(itr.hasNext()) 
		   {
		        java.util.Map.Entry<Integer, Map> entry = itr.next();
		        int versionNr = entry.getValue().getVersionNumber ();
		        if (versionNr  > versionNrCurrent) {
		        	versionNrCurrent = versionNr;
		        	versionIdCurrent = entry.getValue().getId ();
		        }
		   }
		return ((versionNrCurrent > 0) ? getMapVersion (versionIdCurrent) : null);
	}

	/**
	 * Each element is stored under its own id, and a later duplicate id replaces an earlier one;
	 * every id is also printed to standard output.
	 */
	public void addMapVersion (Map[] mapVersionArrayIn) {
		for (int i=0; i < mapVersionArrayIn.length; i++) {
			System.out.println("length i: "+ mapVersionArrayIn[i].getId ());
			this.mapVersion.put(mapVersionArrayIn[i].getId (), mapVersionArrayIn[i]);
		}
	}
	
	public void addMapVersion (Map mapVersion) {
		this.mapVersion.put(mapVersion.getId (), mapVersion);
	}
	
	/**
	 * True as soon as one version is held.
	 */
	public boolean existsVersion() {
		return this.mapVersion.size() > 0 ? true:false;
	}
}
