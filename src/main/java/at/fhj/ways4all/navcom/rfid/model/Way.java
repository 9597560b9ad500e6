/*
 * An undirected edge shared by the two tags it links, holding a distance in tenths of a meter and
 * the profiles allowed on it.
 */
package at.fhj.ways4all.navcom.rfid.model;

import at.fhj.ways4all.navcom.common.IRouting;

import java.util.List;

public class Way {
	public int distance;
	public Tag fromTag;
	public Tag toTag;
	public IRouting.DIRECTION direction;
	public List<IRouting.PROFILE> profiles;
	
	public Way(int dis) {
		distance = dis;
	}
	public Way(int dis, List<IRouting.PROFILE> profiles) {
		distance = dis;
		this.profiles = profiles;
	}
	public Way(Tag tagFrom, Tag tagTo, int distance, IRouting.DIRECTION direction) {
		this.fromTag = tagFrom;
		this.toTag = tagTo;
		this.distance = distance;
		this.direction = direction;
	}
	
	public String getMessage(){
		StringBuffer sbMessage = new StringBuffer();
		sbMessage.append("From:"+fromTag.getName() + ",To:"+ toTag.getName() +" "); 
		// The distance is looked up again through fromTag, which returns the first way between the
		// two tags, so 25 prints as 2.5m; the direction uses fromTag's predecessor from the last
		// routing run.
		int distance = fromTag.getDistanceToTag(toTag);
		sbMessage.append("Dist:"+distance/10+"."+distance%10+"m, ");
		IRouting.DIRECTION direction = fromTag.getDirection( fromTag.getLast(), toTag);
		sbMessage.append("Dir:"+direction.name()+", ");
		sbMessage.append("Next:"+toTag.getDirectionCalculated().name());
		return sbMessage.toString();
	}
}
