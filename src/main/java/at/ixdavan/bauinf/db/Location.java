package at.ixdavan.bauinf.db;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class Location describes a location with pictures or maps
 * Locations are organized in a hierarchical structure. A location can have
 * multiple parents and children.
 * Locations can be clustered to trenches, regions, ... or as alternative
 * clusters of other clusters themselves
 *
 */
public class Location {
	private String label = null;
	private String description = null;
	private String type = null;
	private int locationId = 0;
	/**
	 * Pictures and maps are keyed by their ids. Adding an entry with an existing id replaces it.
	 */
	private HashMap<Integer, PictureInfo> picture = new HashMap<Integer, PictureInfo>();
	private HashMap<Integer, MapInfo> maps = new HashMap<Integer, MapInfo>();
	/**
	 * These stay null until the first add, so getParents and getChildren return null, not an empty
	 * list, for a location without links.
	 */
	private ArrayList<Integer> parentList = null;
	private ArrayList<Integer> childList = null;

    /**
     * returns the location id
     * @return the location id
     */
	public int getId(){
        return locationId;
	}
    /**
     * Get the label of the object.
     *
     * @return the label/name
     */
	public String getLabel(){
        return label;
	}

    /**
     * Get the description of the object.
     *
     * @return the description
     */
	public String getDescription(){
        return description;
	}

    /**
     * Get the type of the object.
     *
     * @return the type/name
     */
	public String getType(){
        return type;
	}

    /**
     * Get the HashMap with all the PictureInfo objects
     *
     * @return the HashMap with all the PictureInfo objects
     */
	public HashMap<Integer, PictureInfo> getPicturesAll(){
        return picture;
	}

    /**
     * Get a PictureInfo object by using its database id
     *
     * @return a PictureInfo
     */
	public PictureInfo getPicture(int id) {
		// Returns null for an unknown id.
		return !picture.isEmpty() && picture.containsKey(id) ? picture
				.get(id) : null;
	}

	/**
	 * Add an array of PictureInfo objects to the internal cache
	 *
	 * @param pictureArrayIn
	 *            array of PictureInfo objects
	 */
	public void addPictureInfo(PictureInfo[] pictureArrayIn) {
		// A null array or element throws NullPointerException.
		for(int i = 0; i < pictureArrayIn.length; i++){
			picture.put(pictureArrayIn[i].getId(), pictureArrayIn[i]);
		}
	}

    /**
     * Get the HashMap with all the MapInfo objects
     *
     * @return the HashMap with all the MapInfo objects
     */
	public HashMap<Integer, MapInfo> getMapsAll(){
        return maps;
	}

    /**
     * Get a MapInfo object by using its database id
     *
     * @return a MapInfo
     */
	public MapInfo getMap(int id) {
		// Returns null for an unknown id.
		return !maps.isEmpty() && maps.containsKey(id) ? maps
				.get(id) : null;
	}

	/**
	 * Add an array of MapInfo objects to the internal cache
	 *
	 * @param mapArrayIn
	 *            array of MapInfo objects
	 */
	public void addMapInfo(MapInfo[] mapArrayIn) {
		for(int i = 0; i < mapArrayIn.length; i++){
			maps.put(mapArrayIn[i].getId(), mapArrayIn[i]);
		}
	}

    /**
     * Set the label of the object.
     *
     * @param label the label/name
     */
	public void setLabel(String label){
		this.label = label;
	}

    /**
     * Set the description of the object.
     *
     * @param description the description
     */
	public void setDescription(String description){
		this.description = description;
	}

    /**
     * Set the type of the object.
     *
     * @param type the type
     */
	public void setType(String type){
		this.type = type;
	}


    /**
     * Get parent locations
     */
	public ArrayList<Integer> getParents(){
        // Returns the list itself, or null if no parent was ever added.
        return this.parentList;
	}

    /**
     * Get child locations
     */
	public ArrayList<Integer> getChildren(){
        // Returns the list itself, or null if no child was ever added.
        return this.childList;
	}

    /**
     * Add parent location
     */
	public void addParent(int id){
        if (parentList == null) {
            parentList = new ArrayList<Integer>();
        }
        // Duplicates are not checked, so adding the same id twice lists it twice.
        parentList.add(id);
	}

    /**
     * Add child location
     */
	public void addChild(int id){
        if (childList == null) {
            childList = new ArrayList<Integer>();
        }
        childList.add(id);
	}


}
