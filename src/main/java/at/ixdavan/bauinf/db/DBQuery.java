package at.ixdavan.bauinf.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The class DBQuery
 *
 * This class allows to search in the database
 *
 */


public class DBQuery
{
	/**
	 * The queue in which the entered patterns are stored as ArrayList
	 */
	private ArrayList<String> searchTerms = new ArrayList<String>();

	/**
	 * The result of searchInDatabase is stored in this object
	 */
	private HashMap<Integer, GeoInformation> geoInformations = new HashMap<Integer, GeoInformation>();

    /**
	 * The result of searchInDatabase is stored in this object
	 */
	private HashMap<Integer, String> pictureInfos = new HashMap<Integer, String>();

    /**
	 * The result of searchInDatabase is stored in this object
	 */
	private HashMap<Integer, String> mapInfos = new HashMap<Integer, String>();

    /**
	 * The result of searchInDatabase is stored in this object
	 */
	private HashMap<Integer, String> locations = new HashMap<Integer, String>();

	public DBQuery()
	{
	}
	/**
        * Split the String to terms and
		* stores them into the ArrayList
     */
	public void setTerm(String terms)
	{
        // Splits on whitespace, as Scanner does by default, so "a  b" gives [a, b]. The new list
        // replaces all earlier terms, and an empty or blank string leaves the query empty.
        ArrayList<String> tokens= new ArrayList<String>();
        Scanner tokenize = new Scanner(terms);
        while (tokenize.hasNext()) {
             String term = tokenize.next().trim();
             if (!term.equals("") && (term != null)) {
                     tokens.add(term);
             }
        }
        this.searchTerms=tokens;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	protected ArrayList<String> getTerms()
	{
		return this.searchTerms;
	}

        /**
	 * tells whether the query is empty
	 * @return true if there is nothing to search for
     */
	public boolean isQueryEmpty()
	{
        return this.searchTerms.isEmpty();
	}

	protected boolean isPictureResultEmpty()
	{
        return this.pictureInfos.isEmpty();
	}


	/**
	 * The result getters hand out the maps themselves, so changes made by a caller show up in this
	 * query.
	 */
	public HashMap<Integer, GeoInformation> getGeoInfoResult()
	{
		return this.geoInformations;
	}

	public HashMap<Integer, String> getPictureResult()
	{
		return this.pictureInfos;
	}

	public HashMap<Integer, String> getMapResult()
	{
		return this.mapInfos;
	}

	public HashMap<Integer, String> getLocationResult()
	{
		return this.locations;
	}

	/**
	 * Results are keyed by database id. Adding the same id again replaces the earlier entry.
	 */
	protected void addGeoInfoResult(Integer id, GeoInformation coordinate)
	{
        this.geoInformations.put(id, coordinate);
	}

	protected void addPictureResult(Integer id, String label)
	{
        this.pictureInfos.put(id, label);
	}

	protected void addMapResult(Integer id, String text)
	{
        this.mapInfos.put(id, text);
	}

    
	protected void addLocationResult(Integer id, String text)
	{
        this.locations.put(id, text);
	}

}
