package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.UUID;

/**
 * The class Map includes all the meta information for a particular
 * object of MapFile.
 * The class MapFile includes only the map without any properties.
 *
 */

public class Map {
	private String label = null;
	private String description = null;
	private Integer versionNumber = null;
	private Integer mapFileId = null;
	/**
	 * Final, so it is set only by a constructor. It is null for a map built from a file, so getId
	 * returns null until the map is rebuilt with its database ids.
	 */
	private final Integer mapVersionId;
	private Integer mapsId = null;
	private MapFile mapFile = null;
	private java.util.Date created = null;
	private UUID createdFrom = null;

	/**
	 * Class constructor
	 * Creation of an object including label and description.
	 * Object can be related to a MapFile.
	 *
	 * @param mapFile
	 *            the map file
	 * @param label
	 *            the label
	 * @param description
	 *            a description for the map file
	 */
	public Map(MapFile mapFile, String label, String description) {
		// For a new map only the file and texts are known. Ids, version number and creation data
		// stay null.
		this.mapFile = mapFile;
		mapVersionId = null;
		this.label = label;
		this.description = description;

	}

	/**
	 * Class constructor
	 * Creation an existing map. All the variables has to be known. A
	 * fileId is necessary to specify the correct (meta) data of the map.
	 * All of these ids are database internal ids. Some fields are
	 * maintained by the database.
	 * @param mapFileId
	 *             File id in database
	 * @param versionNumber
	 *             Version number in database
	 * @param version_id
	 *             MapVersion id in database
	 * @param map_id
	 *             Map id in database
	 * @param label
	 *             the label
	 * @param description
	 *            a description for the map file
	 * @param created
	 *             creation timestamp of the dataset
	 * @param createdFrom
	 *             creator of the dataset
	 */
	public Map(Integer mapFileId, int versionNumber, int version_id, int map_id,
			String label, String description, Date created,
			UUID createdFrom) {
		this.mapFileId = mapFileId;
		this.versionNumber = versionNumber;
		mapVersionId = version_id;
		this.mapsId = map_id;
		this.label = label;
		this.description = description;
		this.created = created;
		this.createdFrom = createdFrom;
	}
	/**
	 * Same as the full constructor with the file id left null. versionNumber is unboxed to int, so
	 * it must not be null.
	 */
	public Map(Integer versionNumber, int version_id, int map_id,
			String label, String description, Date created,
			UUID createdFrom) {
		this((Integer)null, versionNumber, version_id, map_id, label,
				description, created, createdFrom);
	}

	/*
	 * setter methods
	 */
	public void setFileId(Integer id) {
		// The file id and maps id can be changed later, unlike the version id.
		this.mapFileId = id;
	}
	public void setMapsId(Integer id) {
		this.mapsId = id;
	}

	/*
	 * getter methods
	 */
	public Integer getId() {
		return mapVersionId;
	}
	public Integer getFileId() {
		return mapFileId;
	}
	public MapFile getFile() {
		return mapFile;
	}
	public Integer getMapsId() {
		return mapsId;
	}
	public String getLabel() {
		return label;
	}
	public String getDescription() {
		return description;
	}
	public Date getCreated() {
		return created;
	}
	public UUID getCreator() {
		return createdFrom;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public void setVersionNumber(Integer number) {
		this.versionNumber = number;
	}

	public Integer getVersionNumber() {
		return versionNumber;
	}
}
