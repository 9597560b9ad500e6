/*
 * Parses text lines into Tag objects linked by Way edges, reusing a tag when its id has been seen
 * before. Only lines starting with # are read; the rest is split on | into 6 or 9 fields, and
 * getTagList exposes the accumulated graph.
 */
package at.fhj.ways4all.navcom.rfid.model;

import at.fhj.ways4all.navcom.common.IRouting;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TagWayWrapper implements IRouting {
	private Vector<Tag> tagList;
	
	public TagWayWrapper() {
		tagList = new Vector<Tag>();
	}

	public TagWayWrapper(String entry) {
		tagList = new Vector<Tag>();
		addTextEntrys(entry);
	}

	/**
	 * Returns the string true on success, the exception message when parsing or linking fails, and
	 * an empty string for lines without # or with another field count.
	 */
	public String addTextEntrys(String entry) {
		String res = "";
		String s = entry.trim();
		if(s.startsWith("#")) {
			String[] element = customSplit(s.substring(1), "|");
			// Six fields are fromId, fromName, toId, toName, distance and direction; nine fields
			// add a level after each name and a trailing profile number.
			if(element.length == 6 || element.length == 9) {
				long ftId = 0;
				long ttId = 0;
				try { 
					String ftName = "";
					String ttName = "";
					int dis = 0;
					int dir = 0;
					List<PROFILE> profiles = new ArrayList<PROFILE>();
					if(element.length == 6) {
						ftId = Long.parseLong(element[0].trim());
						ftName = element[1].trim();
						ttId = Long.parseLong(element[2].trim());
						ttName = element[3].trim();
						dis = Integer.parseInt(element[4].trim());
						dir = Integer.parseInt(element[5].trim());
					}
					if(element.length == 9) {
						// FromId		Int
						// FromName		String
						// Z-Level		Int
						ftId = Long.parseLong(element[0].trim());
						ftName = element[1].trim();
						// The level is parsed only so that a non-number fails the entry; the value
						// itself is dropped.
						Integer.parseInt(element[2].trim());
						// ToId			Int
						// ToName		String
						// Z-Level		Int
						ttId = Long.parseLong(element[3].trim());
						ttName = element[4].trim();
						Integer.parseInt(element[5].trim());
						// Distance*10	Int
						// Direction 0-7 
						dis = Integer.parseInt(element[6].trim());
						dir = Integer.parseInt(element[7].trim());
						// Profile
						profiles = PROFILE.getProfiles(Integer.parseInt(element[8].trim()));
					}
					
					// Tags are created only after every field has parsed, so a malformed number
					// adds nothing; a new name for an existing id is ignored.
					Tag ft = getTagWithId(ftId);
					if(ft == null) {
						ft = new Tag(ftName, "", ftId);
						tagList.addElement(ft);
					}
						
					Tag tt = getTagWithId(ttId);
					if(tt == null) {
						tt = new Tag(ttName, "", ttId);
						tagList.addElement(tt);
					}
					
					Way w = new Way(dis, profiles);
					// A direction outside 0..9 throws here, after both tags have already been
					// added to the list.
					ft.addWay(w, dir, tt);
					res = "true";
				} catch(Exception e) {
					System.err.println("Wrong format");
					e.printStackTrace();
					res  = e.getMessage();
				}
			} else {
				System.out.println("else");
			} 
		}
		return res;
	}
	
	private Tag getTagWithId(long id) {
		Tag t;
		for(int i=0; i<tagList.size(); i++){
			t = tagList.elementAt(i);
			if(t.getId()==id){
				return t;
			}
		}
		return null;
	}

	public Vector<Tag> getTagList() {
		return tagList;
	}
	
	/**
	 * Unlike String.split, this keeps empty and trailing fields and treats the separator
	 * literally, so "a||b|" gives a, empty, b, empty; the result always has at least one element.
	 */
	private String[] customSplit(String original, String separator) {
		Vector<String> nodes = new Vector<String>();
		System.out.println("split start...................");
		// Parse nodes into vector
		int index = original.indexOf(separator);
		while(index>=0) {
		    nodes.addElement( original.substring(0, index) );
		    original = original.substring(index+separator.length());
		    index = original.indexOf(separator);
		}
		// Get the last node
		nodes.addElement( original );

		// Create splited string array
		String[] result = new String[ nodes.size() ];
		if( nodes.size()>0 ) {
		    for(int loop=0; loop<nodes.size(); loop++)
		    {
		        result[loop] = nodes.elementAt( loop );
		        System.out.println(result[loop]);
		    }
		}
		return result;
	}

}
