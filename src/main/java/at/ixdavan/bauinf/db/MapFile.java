package at.ixdavan.bauinf.db;

/**
 * The class MapFile stores a bit stream of a file ==> any kind
 *
 */

public class MapFile {
	private byte[] map = null;
	private final Integer mapFileId;
	private final Integer mapVersionNr;

	/**
	 * Class constructor
	 * Creation of a MapFile object including the map as byte array.
	 *
	 * @param map
	 *            the map as byte array
	 */
	protected MapFile(Integer id, Integer mapVersionNr, byte[] map) {

		this.map = map;
		this.mapFileId = id;
		this.mapVersionNr = mapVersionNr;
	}
	/**
	 * For a new file, the id and version number stay null.
	 */
	public MapFile(byte[] map) {

		this((Integer)null, (Integer)null, map);
	}

	/**
	 * getter method
	 */
	public byte[] getMap() {
		return map;
	}

	/**
	 * The Integer is unboxed, so call this only on files built with an id. The same holds for
	 * getVersionNr.
	 */
	public int getId() {
		return mapFileId;
	}

	public int getVersionNr() {
		return mapVersionNr;
	}
}
