/*
 * A node of the routing graph, holding up to ten Way slots, the pathfinding state that Route
 * writes, and per-step route data filled in afterwards. Slots 0 to 7 form a ring of directions
 * with opposite slots four apart, while slots 8 and 9 form a separate pair, and addWay keeps both
 * ends of a way consistent with that layout. getDirection and getMessage then read those slots and
 * the step fields to produce turn directions and instruction text.
 */
package at.fhj.ways4all.navcom.rfid.model;

import android.content.res.Resources;

import at.fhj.ways4all.navcom.common.IRouting;

public class Tag implements IRouting {
	private String name;
	private String description;
	/**
	 * Indexed by direction slot; adding a way at a slot past 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Way[] ways = new Way[10];
	public int level;
	
	// Pathfinding
	private Tag last = null;
	/**
	 * Distance from the route start, in the same units as Way.distance; Route resets it to 0, uses
	 * it as the queue key, and uses last as the predecessor.
	 */
	private int distance2start = 0;
	private int distance2end = 0;
	private boolean visited = false;
	
	// Route step data
	private int distance2Next = 0;
	private int distance2crossing = 0;
	private DIRECTION directionAtCrossing = DIRECTION.UNKNOWN;
	private DIRECTION direction2Next = DIRECTION.UNKNOWN;
	private DIRECTION directionCalculated = DIRECTION.UNKNOWN;
	private long x;
	private long y;
	private long id;
	
	public Tag(String name, String description, long id, long x, long y) {
		this.level = 0;
		this.name = name;
		this.description = description;
		this.id = id;
	}
	
	public Tag(String name, String description, long id) {
		this(name, description, id, 0, 0);
	}
	
	public Tag(String name, String description, long id, int level) {
		this(name, description, id, 0, 0);
		this.level = level;
	}
	
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public long getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void addWay(Way w, int pos) {
		ways[pos] = w;
	}
	
	/**
	 * Stores w in slot pos here and in the opposite slot on b: ring slots shift by four (1 becomes
	 * 5, 6 becomes 2), and slot 8 pairs with 9. Both tags share the same Way object, whose fromTag
	 * is set to this tag.
	 */
	public void addWay(Way w, int pos, Tag b) {
		w.fromTag = this;
		w.toTag = b;
		this.addWay(w, pos);
		
		if(pos < 8) {
			if(pos > 3) {
				b.addWay(w, pos - 4);
			} else {
				b.addWay(w, pos + 4);
			}
		} else {
			if(pos == 8) {
				b.addWay(w, 9);
			} else {
				b.addWay(w, 8);
			}
		}
	}
	
	/**
	 * Diese Methode berechnet den direction index z.b. vom Tag 108 (this) in Richtung 103 (to)
	 * @param to Tag in welche Richtung gesucht werden soll
	 * @return wenn es keine direction gibt dann -1 ansonsten ein wert zwischen 0 und 9
	 */
	@Deprecated
	public int getDirection2Tag(Tag to) {
		// Returns the first slot, in index order, whose way touches to at either end.
		for(int i = 0; i < ways.length; i++) {
			Way w = ways[i];
			if(w == null) {
				continue;
			} 
			if(w.toTag.getId() == to.getId() || w.fromTag.getId() == to.getId()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Get distance to tag
	 * @param t Tag
	 * @return distance in tenths of a meter, 0 if not connected
	 */
	public int getDistanceToTag(Tag t){
		for(Way w : ways){
			if(w == null){
				continue;
			}
			// Compares references rather than ids and returns the distance of the first way that
			// touches t; a tag with no connecting way gives 0.
			if(w.fromTag == t || w.toTag == t){
				return w.distance;
			}
		}
		return 0;
	}
	
	public DIRECTION getDirection(Tag tagFrom, Tag tagTo) {
		if(tagFrom == null || tagTo == null){
			return DIRECTION.UNKNOWN;
		}
		DIRECTION dirFrom = DIRECTION.UNKNOWN;
		DIRECTION dirTo = DIRECTION.UNKNOWN;
		
		for(int i = 0; i < getWays().length; i++) {
			if(getWays()[i] == null){
				continue;
			}
			
			// Ring slots record where tagFrom and tagTo lie, as the DIRECTION constant whose
			// ordinal equals the slot. A slot 8 or 9 leading to tagTo returns its direction at
			// once and ignores the ring result. Otherwise the two ring directions are combined,
			// and a side that is not found stays UNKNOWN.
			if(i < 8) {
				if(getWays()[i].fromTag.getId() == tagFrom.getId() || getWays()[i].toTag.getId() == tagFrom.getId()) {
					dirFrom = DIRECTION.values()[i];
				} else if(getWays()[i].fromTag.getId() == tagTo.getId() || getWays()[i].toTag.getId() == tagTo.getId()) {	
					dirTo = DIRECTION.values()[i];
				}
			} else {
				if(getWays()[i].fromTag.getId() == tagTo.getId() || getWays()[i].toTag.getId() == tagTo.getId()) {
					return DIRECTION.values()[i];
				}
			}
			
		}
		return dirFrom.getDirection(dirTo);
	}
	
	// 	Berechnung absolut DIR:
	//  3 2 1      den n alle Weg(Richtungen) durchgehen und dann direction ermitteln
	//  4   0      (richtung zur vorherigen + gewuenschte richtung + 4) % 8 = absolu richtung
	//  5 6 7
	// Wird verwendet um die relative Richtung zu ermitteln
	public static int getDirection(int from, int to) {
		// Gives the relative turn from two ring slots, in 0..7 for inputs in 0..7: from 4 to 0
		// gives (0-4+12)%8 = 0, and from 2 to 2 gives 4.
		return (((to - from) + 12) % 8);
	}
	
	public String getMessage(Resources r) {
		// The long form is used unless the crossing is at distance 0 with END as its direction.
		if(getDistance2crossing()!= 0 || getDirectionAtCrossing() != DIRECTION.END){
			int iWays = 0;
			for(Way w : ways){
				if(w != null){
					iWays ++;
				}
			}
			// The distance is in tenths of a meter, so 25 prints as 2,5 Meter, and the name loses
			// one leading * or @.
			return 
			getName().replaceFirst("^[*@]", "") + " " +
			(getDirection2Next() == DIRECTION.FORWARD && ( getDirection2Next() != DIRECTION.FORWARD || iWays < 3) ? "":"- " + (getDirection2Next()).getString(r)) + " - In "
	            + (getDistance2crossing()/10) +"," +
	            ((getDistance2crossing()) % 10) +" Meter " + getDirectionAtCrossing().getString(r);
		}else{
			return
				getName().replaceFirst("^[*@]", "") + " " + getDirectionAtCrossing().getString(r); 
		}
	}
	
	public Tag getLast() {
		return last;
	}

	public void setLast(Tag last) {
		this.last = last;
	}

	public int getDistanceToStart() {
		return distance2start;
	}

	public void setDistanceToStart(int distance2start) {
		this.distance2start = distance2start;
	}

	public int getDistanceToEnd() {
		return distance2end;
	}

	public void setDistanceToEnd(int distance2end) {
		this.distance2end = distance2end;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public Way[] getWays() {
		return ways;
	}

	public void setWays(Way[] ways) {
		this.ways = ways;
	}

	//TODO Bezeichnungen Ueberarbeiten, z.b. distance2Next vs., distanceToTag, distanceToStart
	public int getDistance2crossing() {
		return distance2crossing;
	}

	public void setDistance2crossing(int distance2crossing) {
		this.distance2crossing = distance2crossing;
	}

	public DIRECTION getDirectionAtCrossing() {
		return directionAtCrossing;
	}

	public void setDirectionAtCrossing(DIRECTION directionAtCrossing) {
		this.directionAtCrossing = directionAtCrossing;
	}

	public int getDistance2Next() {
		return distance2Next;
	}

	public void setDistance2Next(int distance2Next) {
		this.distance2Next = distance2Next;
	}

	public DIRECTION getDirection2Next() {
		return direction2Next;
	}

	public void setDirection2Next(DIRECTION direction2Next) {
		this.direction2Next = direction2Next;
	}

	public DIRECTION getDirectionCalculated() {
		return directionCalculated;
	}

	public void setDirectionCalculated(DIRECTION directionCalculated) {
		this.directionCalculated = directionCalculated;
	}

	public long getX() {
		return x;
	}

	public void setX(long x) {
		this.x = x;
	}

	public long getY() {
		return y;
	}

	public void setY(long y) {
		this.y = y;
	}
}
