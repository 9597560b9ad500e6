/*
 * Holds a picture file's raw bytes with an optional file id and version number. The public
 * constructor leaves both null for a file not yet stored, and every getter is synchronized on the
 * instance.
 */
package at.ixdavan.bauinf.db;

/** represents the raw data of picture files
 *
 */
public class PictureFile {
	private byte [] image = null;
	private final Integer pictureFileId;
	private final Integer pictureVersionNr;
	
	protected PictureFile (Integer picture_file_id, Integer pictureVersionNr, byte[] image) {
		this.image = image;
		this.pictureFileId = picture_file_id;
		this.pictureVersionNr= pictureVersionNr;
	}
	
	public PictureFile (byte[] image) {
		this(null, null, image);
	}
	
	/** @return the raw image data
	 */
	public synchronized byte[] getPicture () {return image;}
	public synchronized int getId () {return pictureFileId;}
	public synchronized int getVersion () {return pictureVersionNr;}
}
