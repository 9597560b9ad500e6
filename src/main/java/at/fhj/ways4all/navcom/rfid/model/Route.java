package at.fhj.ways4all.navcom.rfid.model;

import at.fhj.ways4all.navcom.common.IRouting;

import java.util.Vector;

/**
 * 
 * @category Android 
 */
public class Route implements IRouting{
	
	private static final String TAG = "Route";
	private static final boolean D = true;
	private Vector<Tag> routetags = new Vector<Tag>();
	private Vector<Long> uids = new Vector<Long>();
	private Tag startTag;
	private Tag endTag;
	private Vector<Tag> prioritytags = new Vector<Tag>();
	Model model;
	
	public Route(Model m){
		this.model = m;
	}

	/**
	 * uidTo of 0 leaves endTag as it was, from an earlier search or setEndTag. With none set, the
	 * result is null.
	 */
	private Vector<Tag> findRoute(long uidCurrent, PROFILE profile) {
		return findRoute(uidCurrent, 0, profile);
	}
	
	private Vector<Tag> findRoute(long uidFrom, long uidTo, PROFILE profile) {
		Vector<Tag> route = new Vector<Tag>();
		// Resets the search state only. startTag and endTag keep their values when an id is not
		// positive.
		clearRoutes();
		// StartTag und StopTag erkennen wenn gesetzt
		if(uidFrom > 0L) {
			startTag =  model.getTagForId(uidFrom);
		}
		if(uidTo > 0L) {
			endTag =  model.getTagForId(uidTo);
		}
		// Null when either id is unknown. An unreachable end gives an empty route instead.
		if(startTag == null || endTag == null){
			return null;
		}
		// Anfangsknoten nach priority:
		Tag tagTmp = startTag;

		// Solange Tag nicht <code>null</code>.
		while(tagTmp != null) {
			// Alle Waege durchgehen die von diesem Tag gehen
			for(Way w: tagTmp.getWays()) {
				if(w == null) {
					continue;
				}
				
				// Profil muss existieren
				if(!w.profiles.contains(PROFILE.NONE) && !w.profiles.contains(profile)){
					continue;
				}
				// Tag rausfinden
				Tag tagNext;
				// The same Way is stored on both tags, so the far end is picked by comparing ids.
				if(w.fromTag.getId() == tagTmp.getId()) { 
					tagNext = w.toTag;
				}else {
					tagNext = w.fromTag;
				}
				
				// A visited tag already has its shortest distance.
				if(tagNext.isVisited()) {
					continue;
				}
				// Distanz setzten
				addPriorityTag(tagTmp, tagNext, tagTmp.getDistanceToStart() + w.distance);
			}
			// Tag besucht
			tagTmp.setVisited(true);
			// holt Tag aus der Liste
			tagTmp = getPriorityTag();
			// Wenn Tag == stopTag, dann Route erstellen
			if(tagTmp!= null && tagTmp.getId() == endTag.getId()){
				// Distances count from the start; a tag at 50 on a route ending at 120 gets
				// distanceToEnd 70.
				int distance2end = tagTmp.getDistanceToStart();
				Tag tagLast = null;
				while(tagTmp != null) { 
					tagTmp.setDistanceToEnd(distance2end - tagTmp.getDistanceToStart());
					route.insertElementAt(tagTmp, 0);
					// The start tag has no predecessor and gets START. The end tag, handled first,
					// gets END. Others get the turn from predecessor to successor.
					if(tagTmp.getLast() == null) {
						tagTmp.setDirection2Next(DIRECTION.START);
					} else if(tagLast != null){
						tagTmp.setDirection2Next(tagTmp.getDirection(tagTmp.getLast(), tagLast));
					} else {
						tagTmp.setDirection2Next(DIRECTION.END);
					}
					tagLast = tagTmp;
					// The walk back ends with tagTmp null, which also ends the outer search loop.
					tagTmp = tagTmp.getLast();
				}
			}
		}
		
		return route;
	}
	
	/**
	 * Entfernt alle Verweise von Tags auf andere Tags.
	 */
	private void clearRoutes() {
		// Must run before every search, or visited flags and predecessors from the last search
		// would skip or mislink tags.
		prioritytags.clear();
		for(Tag t: model.getTags()) {
			t.setLast(null);
			t.setVisited(false);
			t.setDistanceToStart(0);
		}
	}
	
	/**
	 * Liefert einen Tag aus der Liste (zu besuchenden Tags) die der kuerzesten Distanz hat 
	 * und entfernt diesen Tag aus der Liste.
	 * @return den naechsten Tag.
	 */
	private Tag getPriorityTag() {
		// The list is kept sorted by distance, so the head is the nearest tag. Null once it is
		// empty, which ends the search.
		Tag t = null;
		if(prioritytags.size()>0) {
			t = prioritytags.elementAt(0);
			prioritytags.removeElementAt(0);
		}
		return t;
	}
	
	/**
	 * Fuegt einen Tag der Liste, gemaess seiner Distanz.
	 * @param t der Tag der hinzugefuegt werden soll
	 */
	@Deprecated
	private void addPriorityTag(Tag t) {
		// Alte referenz entfernen
		boolean isInsert = false;
		for(int i = 0; i < prioritytags.size(); i++) {
			Tag tagtmp = prioritytags.elementAt(i);
			if(tagtmp.getId() == t.getId()) {
				prioritytags.removeElementAt(i);
			}
		}
		// Nach Distanz hinzufuegen
		for(int i = 0; i < prioritytags.size(); i++) {
			Tag tagtmp = prioritytags.elementAt(i);
			if(t.getDistanceToStart()  < tagtmp.getDistanceToStart()) {
				isInsert = true;
				prioritytags.insertElementAt(t, i);
				break;
			}
		}
		
		if(!isInsert) {
			prioritytags.addElement(t);
		}
	}
	
	/**
	 * Fuegt einen Tag der Liste, gemaess seiner Distanz.
	 * @param tagFrom vom tag, erforderlich um auf die previous Tags aufsetzen zu koenne.
	 * @param t der Tag der hinzugefuegt werden soll
	 * @param distance die Distanz vom Start zum Tag
	 */
	private void addPriorityTag(Tag tagFrom, Tag t, int distance) {
		// Alte referenz entfernen
		boolean isInsert = false;
		// An entry already queued at equal or shorter distance is kept, so its predecessor is not
		// replaced.
		boolean insertTag = true;
		for(int i = 0; i < prioritytags.size(); i++) {
			Tag tagtmp = prioritytags.elementAt(i);
			if(tagtmp.getId() == t.getId()) {
				if(tagtmp.getDistanceToStart() >  distance){
					prioritytags.removeElementAt(i);
				}else{
					insertTag = false;
				}
			}
		}
		
		if(insertTag){
			// Distance and predecessor change only when this path is shorter or the tag is new.
			t.setDistanceToStart(distance);
			t.setLast(tagFrom);
		
			// Nach Distanz hinzufuegen
			for(int i = 0; i < prioritytags.size(); i++) {
				Tag tagtmp = prioritytags.elementAt(i);
				// Inserted before the first strictly larger distance, so ties keep their insertion
				// order.
				if(t.getDistanceToStart()  < tagtmp.getDistanceToStart()) {
					isInsert = true;
					prioritytags.insertElementAt(t, i);
					break;
				}
			}
			
			if(!isInsert) {
				prioritytags.addElement(t);
			}
		}
	}
	
	/**
	 * Berechnet die Route und die Schritte.
	 * @param uidFrom ID des Start Tags, dieser muss nicht gleich sein mit dem aktuellen Tag
	 * @param profile das Profil fuer die Strecke
	 * @return ob die Berechnung erfolgreich war.
	 */
	public boolean calculateWays(long uidFrom, PROFILE profile) {
		// False when no route is found or it has only one tag.
		routetags = findRoute(uidFrom, profile);
		return calculateSteps();
	}

	public boolean calculateWays(long uidFrom, long uidTo, PROFILE profile) {
		routetags = findRoute(uidFrom, uidTo, profile);
		return calculateSteps();
	}
	
	/**
	 * Distanz, Richtung.... zum loesen des problem Zur Liste aus Tags
	 * <ul>
	 * <li>beim Tag Distanz zum Naechsten</li>
	 * <li>beim Tag Richtung zum Naechsten</li>
	 * <li>Richtung vom Naechsten</li>
	 * <li>Distanz bis zur ersten <strong>Abzweigung</strong></li>
	 * <li>Richtung an der <strong>Abzweigung</strong></li>
	 * </ul>
	 */
	private boolean calculateSteps() {
		if(routetags == null || routetags.size()<=1) {
			return false;
		}
		DIRECTION direction = DIRECTION.UNKNOWN;
		// Declared outside the loop, so the last tag, whose inner scan finds nothing, keeps the
		// previous tag's value. Its distance stays 0.
		DIRECTION directionNextTmp = DIRECTION.UNKNOWN;
		for(int i = 0; i < routetags.size(); i++) {
			StringBuffer sb = new StringBuffer();
			// Distanz bis zur ersten <strong>Abzweigung</strong>
			// Richtung an der <strong>Abzweigung</strong>
			Tag tag = routetags.get(i);
			int distanceTmp = 0;
			DIRECTION directionOnCrossoverTmp = tag.getDirection2Next();
			Tag followingtag = null;
			if(i+1<routetags.size()){
				followingtag = routetags.get(i+1);
			}
			// Richtungsaenderung oder ende....
			for(int j = i + 1; j < routetags.size(); j++) {
				Tag nexttag = routetags.get(j);
				if(nexttag.getDirection2Next() == DIRECTION.FORWARD && j+1!=routetags.size()) {
					continue;
				}
				distanceTmp = nexttag.getDistanceToStart() - tag.getDistanceToStart();
				directionNextTmp = nexttag.getDirection2Next();
				break;
			}
			
			tag.setDirectionAtCrossing(directionNextTmp);
			tag.setDistance2crossing(distanceTmp);
			tag.setDistance2Next(tag.getDistanceToTag(followingtag));
			// For the start tag last is null, so the result is UNKNOWN.
			tag.setDirectionCalculated(tag.getDirection(tag.getLast(), followingtag));
			uids.add(tag.getId());
		}
		
		return true;
	}

	public Tag getStartTag() {
		return startTag;
	}

	public void setStartTag(Tag startTag) {
		this.startTag = startTag;
	}

	public Tag getEndTag() {
		return endTag;
	}

	public void setEndTag(Tag endTag) {
		this.endTag = endTag;
	}

	public Vector<Tag> getRoutetags() {
		return routetags;
	}
}
