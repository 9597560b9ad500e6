/*
 * Holds a picture set's label, description, creation time and creator, along with its versions
 * stored by each version's id. Versions come in through either addPictureVersion overload. Lookups
 * give null when a version is absent. The current version is the one with the highest version
 * number.
 */
package at.ixdavan.bauinf.db;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/** represents Informations of all Versions
 * (wrapper class for collection of picture versions and their data)
 */
public class PictureInfo {
		private String label = null;
		private String description = null; 
		private Date created = null;
		private UUID createdFrom = null;
		
		/**
		 * Keyed by Picture.getId(). A version built with the Picture(PictureFile, String, String)
		 * constructor has a null id, so it goes under the null key, where a second such version
		 * replaces the first.
		 */
		private HashMap<Integer, Picture> pictureVersion = new HashMap<Integer, Picture>();;
		// a variable id is not initialized at creation time
		private final Integer picturesId;
		
		protected PictureInfo (Integer picSetId, String labelin, String desin, Date creationTime, UUID creator) {
			this.label = labelin;
			this.description = desin;
			this.picturesId = picSetId;
			this.created = creationTime;
			this.createdFrom = creator;
		}
			
		/**
		 * Leaves id, creation time and creator null, as for a picture set not yet stored.
		 */
		public PictureInfo (String label, String des) {
			this(null, label, des, null, null);
		}
		
		public Date getCreatedTimestamp () {return this.created;}
		public UUID getCreatedFrom () {return this.createdFrom;}
		public String getLabel () {return this.label;} // return label of image
		public String getDescription () {return this.description;}
		public Integer getId () {return picturesId;}
		
		/**
		 * A view backed by the map, in no particular order.
		 */
		public Collection<Picture> getPictureVersionsAll () {
			return pictureVersion.values();
		}
		
		/**
		 * Gives null when no version has this id.
		 */
		public Picture getPictureVersion (int id) {
			return ((!pictureVersion.isEmpty() && pictureVersion.containsKey (id)) 
					? pictureVersion.get (id) : null);
		}
		
		/**
		 * Keeps the version with the strictly largest positive version number, then looks it up by
		 * its id. For example, versions numbered 2 and 5 give the one numbered 5. On ties the
		 * first met in hash order wins, and an empty map gives null.
		 */
		public Picture getPictureVersionCurrent () {
			int versionNrCurrent = 0;
			int versionIdCurrent = 0;
			Set<java.util.Map.Entry<Integer, Picture>> versions = pictureVersion.entrySet();
			Iterator<java.util.Map.Entry<Integer, Picture>> itr = versions.iterator();
			while(itr.hasNext()) 
			   {
			        java.util.Map.Entry<Integer, Picture> entry = itr.next();
			        int versionNr = entry.getValue().getVersionNumber ();
			        if (versionNr  > versionNrCurrent) {
			        	versionNrCurrent = versionNr;
			        	versionIdCurrent = entry.getValue().getId ();
			        }
			   }
			return ((versionNrCurrent > 0) ? getPictureVersion (versionIdCurrent) : null);
		}
		
		/**
		 * Each element is stored under its own id, and a later duplicate id replaces an earlier
		 * one.
		 */
		public void addPictureVersion (Picture[] pictureVersionArrayIn) {
			for (int i=0; i < pictureVersionArrayIn.length; i++) {
				this.pictureVersion.put(pictureVersionArrayIn[i].getId (), pictureVersionArrayIn[i]);
			}
		}
		
		public void addPictureVersion (Picture pictureVersion) {
			this.pictureVersion.put(pictureVersion.getId (), pictureVersion);
		}
		
		/**
		 * True as soon as one version is held.
		 */
		public boolean existsVersion() {
			return this.pictureVersion.size() > 0 ? true:false;
		}
}
