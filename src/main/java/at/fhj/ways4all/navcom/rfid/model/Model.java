/*
 * Builds the tag graph from text entries through TagWayWrapper and keeps the resulting tag list,
 * plus the tags whose name starts with @ or * as targets, departures and destinations.
 */
package at.fhj.ways4all.navcom.rfid.model;

import at.fhj.ways4all.navcom.common.IRouting;

import java.util.Vector;

public class Model implements IRouting {
	
	private static final String TAG = "Model";
	private static final boolean D = true;
	
	/**
	 * This is the same Vector the wrapper filled, and Route reads it and rewrites each tag's
	 * pathfinding fields, so every holder sees those changes.
	 */
	private Vector<Tag> tags = new Vector<Tag>();
	private TagWayWrapper container;
	private Vector<Tag> targets = new Vector<Tag>();
	private Vector<Tag> departures = new Vector<Tag>();
	private Vector<Tag> destinations = new Vector<Tag>();
	
	public Model(String[] s) {
		loadData(s);
	}
	
	private void loadData(String[] s) {
		container = new TagWayWrapper();
		for(String input : s){
			container.addTextEntrys(input);
		}
		tags = container.getTagList();
		
		// presort tags
		for(Tag t: tags){
			if(t.getName().startsWith("@") || t.getName().startsWith("*")){
				//Target
				targets.add(t);
				String viewName = t.getName().substring(1);
				while(viewName.startsWith(",")){
					viewName = viewName.substring(1);
				}
				departures.add(t);
				destinations.add(t);
				
			}
		}
	}
	
	/**
	 * Scans linearly by id and returns the first match, or null, which Route treats as a start or
	 * end it cannot route.
	 */
	public Tag getTagForId(long id) {
		Tag tagReturn = null;
		for(Tag t: tags){
			if(t.getId() == id) { 
				tagReturn = t;
				break;
			}
		}
		return tagReturn;
	}

	public Vector<Tag> getTags() {
		return tags;
	}

	public Vector<Tag> getDepartures() {
		return departures;
	}

	public Vector<Tag> getDestinations() {
		return destinations;
	}
}
