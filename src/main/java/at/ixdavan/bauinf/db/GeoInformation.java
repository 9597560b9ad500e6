/*
 * Holds the geo data of one picture version: pixel size and rotation, real-world coordinates and
 * altitude, a reference pixel with text positions describing it, camera orientation and a
 * timestamp. An object starts empty and fields are set one at a time. Most numeric fields stay
 * null until set, so a getter's value has to be checked before it is unboxed. existsInDatabase
 * reports whether geoInfoId holds a positive id.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

/**
 * GeoInformation
 *
 * Contains all the information on geo data of a picture version
 *
 */

public class GeoInformation {

	/**
	 * Null until setId is called; existsInDatabase decides from this value alone.
	 */
	private Integer geoInfoId = null;
	private Integer pictureVersionId = null;
	private Float pixelSizeX = null;
	private Float pixelSizeY = null;
	private Float rotationX = null;
	private Float rotationY = null;
	private Float realCoordinateX = null;
	private Float realCoordinateY = null;
	private Float realAltitude = null;
	/**
	 * These start at 1 and their setters take int, so their getters never return null.
	 */
	private Integer pixelCoordinateX = 1;
	private Integer pixelCoordinateY = 1;
	/**
	 * These text positions start with defaults, and their setters ignore null, so they never
	 * become null.
	 */
	private String coordinatePositionsInPixel = "CENTER";
	private String pixelPositionInPicture = "UPPER_LEFT";
	private Float cameraAltitude = null;
	private Float cameraHeadingY = null;
	private Float cameraTiltX = null;
	private Float cameraRollZ = null;
	private Date timestamp = null;

	/**
	 * Class constructor
	 * Creation of an empty GeoInformation object.
	 * Fields can be set (and queried) individually.
	 */
	public GeoInformation() {
	}

	/*
	 * setter methods
	 */
	public void setPictureVersionId(int pictureVersionId) {
		// The setters take primitives and autobox them, so once a field is set, its setter cannot
		// put it back to null.
		this.pictureVersionId = pictureVersionId;
	}

	public void setPixelSizeX(float pixelSizeX) {
		this.pixelSizeX = pixelSizeX;
	}

	public void setPixelSizeY(float pixelSizeY) {
		this.pixelSizeY = pixelSizeY;
	}

	public void setRotationX(float rotationX) {
		this.rotationX = rotationX;
	}

	public void setRotationY(float rotationY) {
		this.rotationY = rotationY;
	}

	public void setRealCoordinateX(float realCoordinateX) {
		this.realCoordinateX = realCoordinateX;
	}

	public void setRealCoordinateY(float realCoordinateY) {
		this.realCoordinateY = realCoordinateY;
	}

	public void setRealAltitude(float realAltitude) {
		this.realAltitude = realAltitude;
	}

	public void setPixelCoordinateX(int pixelCoordinateX) {
		this.pixelCoordinateX = pixelCoordinateX;
	}

	public void setPixelCoordinateY(int pixelCoordinateY) {
		this.pixelCoordinateY = pixelCoordinateY;
	}

	public void setCoordinatePositionsInPixel(String coordinatePositionsInPixel) {
		// A null argument keeps the current value instead of clearing it.
		if(null != coordinatePositionsInPixel){
			this.coordinatePositionsInPixel = coordinatePositionsInPixel;
		}
	}

	public void setPixelPositionInPicture(String pixelPositionInPicture) {
		if(null != pixelPositionInPicture){
			this.pixelPositionInPicture = pixelPositionInPicture;
		}
	}

	public void setCameraAltitude(float cameraAltitude) {
		this.cameraAltitude = cameraAltitude;
	}

	public void setCameraHeadingY(float cameraHeadingY) {
		this.cameraHeadingY = cameraHeadingY;
	}

	public void setCameraTiltX(float cameraTiltX) {
		this.cameraTiltX = cameraTiltX;
	}

	public void setCameraRollZ(float cameraRollZ) {
		this.cameraRollZ = cameraRollZ;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Unlike the other setters, this one takes an Integer, so passing null makes existsInDatabase
	 * return false again.
	 */
	public void setId(Integer id){
		this.geoInfoId = id;
	}

	/*
	 * getter methods
	 */
	public Integer getId() {
		return geoInfoId;
	}

	public Integer getPictureVersionId() {
		return pictureVersionId;
	}

	/**
	 * The getters return the wrapper; unboxing one that was never set into a float throws
	 * NullPointerException.
	 */
	public Float getPixelSizeX() {
		return pixelSizeX;
	}

	public Float getPixelSizeY() {
		return pixelSizeY;
	}

	public Float getRotationX() {
		return rotationX;
	}

	public Float getRotationY() {
		return rotationY;
	}

	public Float getRealCoordinateX() {
		return realCoordinateX;
	}

	public Float getRealCoordinateY() {
		return realCoordinateY;
	}

	public Float getRealAltitude() {
		return realAltitude;
	}

	public Integer getPixelCoordinateX() {
		return pixelCoordinateX;
	}

	public Integer getPixelCoordinateY() {
		return pixelCoordinateY;
	}

	public String getCoordinatePositionsInPixel() {
		return coordinatePositionsInPixel;
	}

	public String getPixelPositionInPicture() {
		return pixelPositionInPicture;
	}

	public Float getCameraAltitude() {
		return cameraAltitude;
	}

	public Float getCameraHeadingY() {
		return cameraHeadingY;
	}

	public Float getCameraTiltX() {
		return cameraTiltX;
	}

	public Float getCameraRollZ() {
		return cameraRollZ;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/*
	* returns true if this object exists already in database, false otherwise
	*/
	public boolean existsInDatabase() {
		// For example, null or 0 gives false and 5 gives true; negative ids also count as not
		// stored.
		if (geoInfoId == null || geoInfoId < 1)
			return false;
		else
			return true;
	}

}
