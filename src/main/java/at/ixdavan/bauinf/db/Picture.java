package at.ixdavan.bauinf.db;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/** Represents a picture (in the database called 'picture version') 
 * 
 *
 */
public class Picture {
	private String label = null;
	private String description = null; 
	private Integer versionNumber = null;
	private Integer pictureFileId = null;
	private Integer picturesId = null;
	/**
	 * Keyed by geo information ID. Entries without an ID get temporary negative keys from
	 * addGeoInformation.
	 */
	private HashMap<Integer, GeoInformation> geoInformation = new HashMap<Integer, GeoInformation>();
	private PictureFile pictureFile = null;
	private Date created = null;
	private UUID createdFrom = null;
	// a variable id is not initialized at creation time
	private final Integer pictureVersionId;

	/**
	 * For a picture not yet stored. Version number, file ID, pictures ID and creation data stay
	 * null until set.
	 */
	public Picture(PictureFile pictureFile, String label, String des) {
		this.pictureFile = pictureFile;
		this.pictureVersionId = null;
		this.label = label;
		this.description = des;
		
	}
	
	public Picture (Integer picture_file_id, Integer versionNumberin, Integer picture_version_id, Integer pictures_idin,
					String label, String des, 
					Date creationTime, UUID creator)
	{
		this.pictureFileId = picture_file_id;
		this.versionNumber = versionNumberin;
		this.pictureVersionId = picture_version_id;
		this.picturesId = pictures_idin;
		this.label = label;
		this.description = des;
		this.created = creationTime;
		this.createdFrom = creator;
	}
			
	/**
	 * Same as the full constructor but without a file ID. setFileId can supply it later.
	 */
	public Picture(Integer versionNumberin, Integer picture_version_id, Integer pictures_idin,
				String label, String des, Date creationTime, UUID creator) {
		this (null, versionNumberin, picture_version_id, pictures_idin, label, des, creationTime, creator);
	}

	// picFileId may be null if the file is newly created
	// afterwards the ID can be set by this method
	public void setFileId (Integer id) {
		pictureFileId = id;
	}
	
	public void setFile (PictureFile pictureFile) {
		this.pictureFile = pictureFile;
	}
	
	// picturesId may be null if the picture to which this version belongs is newly created
	public void setPicturesId (Integer id) {
		picturesId = id;
	}

	public void setLabel (String label) {
		this.label = label;
	}
	
	public void setDescription (String description) {
		this.description= description;
	}
	
	public void setVersionNumber (Integer number) {
		this.versionNumber = number;
	}	
	
	public Integer getVersionNumber () {
		return versionNumber;
	}
	
	public Integer getId () {return pictureVersionId;}
	public Integer getFileId () {return pictureFileId;}
	public PictureFile getFile () {return pictureFile;}
	public Integer getPicturesId () {return picturesId;}
	
	public String getLabel () {return label;} // return label of image
	public String getDescription () {return description;}
	public Date getCreated () {return this.created;}
	public UUID getCreator () {return this.createdFrom;}
	
	// smallest key in use, but never greater than 0
	private Integer getMinGeoInfoKeyFromHashMap () {
		Set<java.util.Map.Entry<Integer, GeoInformation>> geoInfos = geoInformation.entrySet();
		Iterator<java.util.Map.Entry<Integer, GeoInformation>> itr = geoInfos.iterator();
		Integer keyMin = 0;
		while(itr.hasNext()){
			java.util.Map.Entry<Integer, GeoInformation> version = itr.next();
			Integer key = version.getKey();
			if (key.intValue() < keyMin.intValue()) keyMin = key;
		}
		return keyMin;
	}
	
	// adds all geo informations of the array, keyed by their ID
		public void addGeoInformation(GeoInformation [] geoInformationArrayIn) {
				for (Integer i = 0; i < geoInformationArrayIn.length; i++) {
				    this.addGeoInformation(geoInformationArrayIn[i]);

	            
			}
		}
		
		// geoInfo ID may be null if the geo information is newly created,
		// in that case a temporary negative key is used
		public void addGeoInformation (GeoInformation geoInformation) {
			Integer geoInfoId = geoInformation.getId ();
			if (geoInfoId == null)
				geoInfoId = getMinGeoInfoKeyFromHashMap ().intValue () - 1;
			this.geoInformation.put (geoInfoId, geoInformation);
		}

		public boolean existsGeoInfo () {
			return this.geoInformation.size () > 0 ? true : false;
		}
		
		public Integer countGeoInfo () {
			return this.geoInformation.size ();
		}
		
		
		public Collection<GeoInformation> getGeoInformationAll () {
			return this.geoInformation.values();
		}
		
		/**
		 * Returns null when no entry has this key. Temporary negative keys can be looked up too.
		 */
		public GeoInformation getGeoInformation (Integer id) {
			return (( !this.geoInformation.isEmpty()  
					&& this.geoInformation.containsKey(id)) ? this.geoInformation.get (id) : null);
		}
		

}
