package at.ixdavan.bauinf.utils;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds lat/lon and/or UTM values. latLonValid and utmValid mark which set is current; UTM is
 * computed from lat/lon on first access.
 */
public class Coordinate {

	public static final Pattern UTM_PATTERN;
	/**
	 * Groups: 1 zone number, 2 zone letter, 3 easting, 4 northing. A sign or exponent is not
	 * accepted, e.g. "33T 533000m E 5200000.5m N".
	 */
	public final static String UTM_PATTERN_STRING = "(\\d+)([A-Z]) +(\\d+(?:\\.\\d+)?)m E +(\\d+(?:\\.\\d+)?)m N";
	private static final double WGS_84_EQUATORIAL_RADIUS = 6378137;
	/**
	 * Enters the formulas as e², e.g. N = a / sqrt(1 - e² sin² lat).
	 */
	private static final double WGS_84_ECCENTRICITY = 0.00669438;
	private static final double DEG_TO_RAD = 0.017453292519943295;
	
	static {
		UTM_PATTERN = Pattern.compile(UTM_PATTERN_STRING);
	}

	private double latitude;
	private double longitude;
	private double altitude;
	
	private double northing;
	private double easting;
	private String zoneLetter;
	private int zoneNumber;

	private boolean latLonValid = false;
	private boolean utmValid = false;
	private boolean validAltitude = false;

	public Coordinate(double lat, double lon) {
		setLatLon(lat, lon);
	}

	public Coordinate(double lat, double lon, double alt) {
		setLatLon(lat, lon);
		setAltitude(alt);
	}

	/**
	 * Creates a new WGS84 coordinate from the given UTM coordinates.
	 * 
	 * @param easting a double value;
	 * @param northing a double value;
	 * @param zoneLetter an single upper case letter value;
	 * @param zoneNumber an integer value between 1 and 60;
	 */
	public Coordinate(double easting, double northing, String zoneLetter, int zoneNumber) {
		setUTM(easting, northing, zoneLetter, zoneNumber);
	}

	/**
	 * Creates a new WGS84 coordinate from the given UTM and altitude coordinates.
	 * 
	 * @param easting a double value;
	 * @param northing a double value;
	 * @param zoneLetter an single upper case letter value;
	 * @param zoneNumber an integer value between 1 and 60;
	 * @param altitude an double value.
	 */
	public Coordinate(double easting, double northing, String zoneLetter, int zoneNumber, double altitude) {
		setUTM(easting, northing, zoneLetter, zoneNumber);
		setAltitude(altitude);
	}

	/**
	 * Creates a new WGS84 coordinate as an exact copy of the given coordinate.
	 * 
	 * @param c a WGS84 coordinate;
	 */
	public Coordinate(Coordinate c) {
		this.latLonValid = c.latLonValid;
		this.utmValid = c.utmValid;
		
		this.latitude = c.latitude;
		this.longitude = c.longitude;
		
		this.validAltitude = c.validAltitude;
		this.altitude =  c.altitude;
		
		this.northing = c.northing;
		this.easting = c.easting;
		this.zoneLetter = c.zoneLetter;
		this.zoneNumber = c.zoneNumber;
	}
	
	public Coordinate(String utm) {
		Matcher matcher = UTM_PATTERN.matcher(utm);
		if (!matcher.matches()) {
			String msg = "Given string is not valid UTM datum: '" + utm + "'";
			throw new IllegalArgumentException(msg);
		}

		// Checked only when assertions are enabled.
		assert (matcher.groupCount() == 4);

		int tmpZoneNumber = Integer.parseInt(matcher.group(1));
		String tmpZoneLetter = matcher.group(2);
		double tmpEasting = Double.parseDouble(matcher.group(3));
		double tmpNorthing = Double.parseDouble(matcher.group(4));
		setUTM(tmpEasting, tmpNorthing, tmpZoneLetter, tmpZoneNumber);
	}

	public final double getLatitude() {
		ensureLatLon();
		return latitude;
	}

	public final double getLongitude() {
		ensureLatLon();
		return longitude;
	}

	public final double getAltitude() {
		checkAltitude();
		return altitude;
	}

	public final void setAltitude(double altitude) {
		this.altitude = altitude;
		this.validAltitude = true;
	}

	/**
	 * After this, getAltitude and getDelta3D throw, and toString omits the altitude.
	 */
	public final void invalidateAltitude() {
		this.altitude = 0D;
		this.validAltitude = false;
	}

	public final boolean isAltitudeValid() {
		return validAltitude;
	}

	public final double getNorthing() {
		ensureUTM();
		return northing;
	}

	public final double getEasting() {
		ensureUTM();
		return easting;
	}

	public final String getZoneLetter() {
		ensureUTM();
		return zoneLetter;
	}
	
	public final int getZoneNumber() {
		ensureUTM();
		return zoneNumber;
	}
	
	/**
	 * Computes the 2D distance between this point and the given coordinate
	 * 
	 * @param c a WGS84 coordinate;
	 * 
	 * @return the 2D geometric distance between both points.
	 */
	public final double dist2D(Coordinate c) {
		// Throws IllegalArgumentException across zones. The distance is measured in the UTM plane.
		checkZoneEquality(c);
		
		ensureUTM();
		return GeometricToolkit.dist2D(easting, northing, c.getEasting(), c.getNorthing());
	}
	
	/**
	 * Goes to 3D euclidian space and compute the difference between two coordinates
	 * 
	 * @param c a WGS84 coordinate;
	 * 
	 * @return the 3D difference between this coordinate and the given one;
	 */
	public final Vector3D getDelta3D(Coordinate c) {
		// Both coordinates need an altitude; c's is checked by getAltitude. The result is c minus
		// this.
		checkAltitude();
		checkZoneEquality(c);
		
		ensureUTM();
		double x = c.getEasting() - this.easting;
		double y = c.getNorthing() - this.northing;
		double z = c.getAltitude() - this.altitude;
		return new Vector3D(x, y, z);
	}
	
	/**
	 * Goes to 2D euclidian space and compute the difference between two coordinates
	 * 
	 * @param c a WGS84 coordinate;
	 * 
	 * @return the 2D difference between this coordinate and the given one;
	 */
	public final Vector2D getDelta2D(Coordinate c) {
		checkZoneEquality(c);
		
		ensureUTM();
		double x = c.getEasting() - this.easting;
		double y = c.getNorthing() - this.northing;
		return new Vector2D(x, y);
	}
	
	/**
	 * The zone number and the latitude band must both match. The same number in different bands
	 * counts as different.
	 */
	public final boolean zonesEqual(Coordinate c) {
		ensureUTM();
		return zoneNumber == c.getZoneNumber() && zoneLetter.equals(c.getZoneLetter());
	}
	
	public final String getZone() {
		ensureUTM();
		return "" + this.zoneNumber + this.zoneLetter;
	}

	public final String toUTMString() {
		ensureUTM();
		return getZone() + "  " + this.easting + "m E  " + this.northing + "m N";
	}
	
	public final String toUTMString(NumberFormat format) {
		ensureUTM();
		return getZone() + "  " + format.format(this.easting) + "m E  " + format.format(this.northing) + "m N";
	}
	
	public String toString() {
		String s = toUTMString();
		if (validAltitude) {
			s += ", altitude " + this.altitude + "m";
		}
		return s;
	}
	
	public static final boolean isValidUTM(String utm) {
		return UTM_PATTERN.matcher(utm).matches();
	}
	
	/**
	 * Only constructors call this, so latLonValid stays false afterwards.
	 */
	private void setUTM(double easting, double northing, String zoneLetter, int zoneNumber) {
		checkZone(zoneNumber, zoneLetter);
		
		this.easting = easting;
		this.northing = northing;
		this.zoneLetter = zoneLetter;
		this.zoneNumber = zoneNumber;
		this.utmValid = true;
	}
	
	private void checkZone(int zoneNumber, String zoneLetter) {
		if (zoneNumber < 1 || zoneNumber > 60) {
			throw new IllegalArgumentException("Invalid zone number: '" + zoneNumber + "'");
		}
		
		boolean zoneLetterOk = false;
		if (zoneLetter.length() == 1) {
			char c = zoneLetter.charAt(0);
			zoneLetterOk = (c >= 'A' && c <= 'Z' && c != 'I' && c != 'O');
		}
		if (!zoneLetterOk) {
			throw new IllegalArgumentException("Invalid zone letter: '" + zoneLetter + "'");
		}
	}
	
	/**
	 * Longitude is checked first, so it reports first when both values are out of range.
	 */
	private void setLatLon(double lat, double lon) {
		checkLongitude(lon);
		checkLatitude(lat);
		this.latitude = lat;
		this.longitude = lon;
		this.latLonValid = true;
	}
	
	private void checkZoneEquality(Coordinate c) {
		if (!zonesEqual(c)) {
			String msg = "Can only compute delta of positions inside the same zone ";
			msg += "(" + toUTMString() + " vs. " + c.toUTMString() + ").";
			throw new IllegalArgumentException(msg);
		}
	}
	
	private void checkAltitude() {
		if (!validAltitude) {
			String msg = "The coordinate " + toUTMString() + " has no valid altitude value.";
			throw new RuntimeException(msg);
		}
	}
	
	/** 
	 * Must be called in every method that accesses the UTM coordinate data members.
	 */
	private final void ensureUTM() {
		if (!utmValid) {
			// must recompute UTM coords
			initUTMCoordinateElements();
		}
	}
	
	/** 
	 * Must be called in every method that accesses the latitude/longitude data members.
	 */
	private final void ensureLatLon() {
		if (!latLonValid) {
			// must recompute latitude/longitude coords
			initLatLonCoordinateElements();
		}
	}
	
	private final void initLatLonCoordinateElements() {
		assert (utmValid);
		throw new RuntimeException("not yet implemented");
	}
	
	private final void initUTMCoordinateElements() {
		assert (latLonValid);
		
		int tmpZoneNumber = getZoneNumber(latitude, longitude);
		
		double lat_radian = this.latitude * DEG_TO_RAD;
		double long_radian = this.longitude * DEG_TO_RAD;

		// UTM scale factor on the central meridian.
		double k0 = 0.9996;

		double radius = WGS_84_EQUATORIAL_RADIUS;
		double eccentr = WGS_84_ECCENTRICITY;
		// Central meridian of the zone, e.g. zone 33: 32*6 - 180 + 3 = 15°.
		double longorigin = (tmpZoneNumber - 1) * 6 - 180 + 3;
		double longoriginradian = longorigin * DEG_TO_RAD;
		// Second eccentricity squared, e'² = e² / (1 - e²).
		double eccentprime = eccentr / (1 - eccentr);

		double sinLat = Math.sin(lat_radian);
		double N = radius / Math.sqrt(1 - eccentr * sinLat * sinLat);
		double tanLat = Math.tan(lat_radian);
		double T = tanLat * tanLat;
		double cosLat = Math.cos(lat_radian);
		double C = eccentprime * cosLat * cosLat;
		double A = cosLat * (long_radian - longoriginradian);

		// Meridian arc length from the equator to the latitude.
		double M = radius * (
				   (1 - eccentr/4 - 3*eccentr*eccentr/64 - 5*eccentr*eccentr*eccentr/256)*lat_radian
				   - (3*eccentr/8 + 3*eccentr*eccentr/32 + 45*eccentr*eccentr*eccentr/1024)*Math.sin(2*lat_radian)
				   + (15*eccentr*eccentr/256 + 45*eccentr*eccentr*eccentr/1024)*Math.sin(4*lat_radian)
				   - (35*eccentr*eccentr*eccentr/3072)*Math.sin(6*lat_radian)
			);

		// The 500 km false easting keeps eastings positive west of the central meridian.
		this.easting = k0 * N*(A + (1 - T + C)*A*A*A/6 + (5 - 18*T + T*T + 72*C - 58*eccentprime)*A*A*A*A*A/120) + 500000.0;
		this.northing = k0*( M + Math.tan(lat_radian) * N * (A*A/2 + (5 - T + 9*C + 4*C*C)*A*A*A*A/24
				+ (61 - 58*T + T*T + 600*C - 330*eccentprime)*A*A*A*A*A*A/720));
		
		// A false northing of 10,000,000 m keeps southern-hemisphere northings positive.
		if(latitude < 0.0) {
			northing += 1E7;
		}
		
		this.zoneNumber = tmpZoneNumber;
		this.zoneLetter = getZoneLetter(latitude);
		utmValid = true;
	}

	private static void checkLongitude(double lon) {
		if (lon < -180 || lon > 180) {
			throw new IllegalArgumentException("Longitude value (" + lon + ") invalid.");
		}
	}

	private static final void checkLatitude(double lat) {
		// Accepts -80 through 84 inclusive, the UTM latitude limits.
		if (84 < lat || lat < -80) {
			throw new IllegalArgumentException("Latitude (" + lat + ") out of UTM range.");
		}
	}

	/**
	 * Example: lon 15 gives (195/6) = 32.5, truncated to 32, plus 1 = zone 33. The Norway and
	 * Svalbard ranges override the regular 6° grid.
	 */
	private static final int getZoneNumber(double lat, double lon) {
		int zone = Math.min((int)((180.0+lon) / 6.0) + 1, 60);

	    // Special zone for southwest Norway
	    if(lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0) {
	    	zone = 32;
	    }

	    // Special zones for Svalbard
	    if(lat >= 72.0 && lat < 84.0 )  {
	        if(lon >= 0.0  && lon < 9.0) 
	        	zone = 31;
	        else if(lon >= 9.0  && lon < 21.0) 
	        	zone = 33;
	        else if(lon >= 21.0 && lon < 33.0) 
	        	zone = 35;
	        else if(lon >= 33.0 && lon < 42.0) 
	        	zone = 37;
	    }

	    return zone;
	}

	/**
	 * This routine determines the correct UTM letter designator for the
	 * given latitude; latitudes outside the UTM limits of 84N to 80S are rejected.
	 */
	private static final String getZoneLetter(double lat) {
		checkLatitude(lat);
		// 8° bands, except X which covers 72°–84°. Latitude exactly 84 maps to X.
		return lat >= 72.0 ? "X"    
				: lat >= 64.0 ? "W" 
				: lat >= 56.0 ? "V"        
				: lat >= 48.0 ? "U"     
				: lat >= 40.0 ? "T"       
				: lat >= 32.0 ? "S"       
				: lat >= 24.0 ? "R"       
				: lat >= 16.0 ? "Q"       
				: lat >= 8.0  ? "P"     
				: lat >= 0.0  ? "N"        
				: lat >= -8.0 ? "M"        
				: lat >= -16.0? "L"         
				: lat >= -24.0? "K"         
				: lat >= -32.0?"J"         
				: lat >= -40.0?"H"         
				: lat >= -48.0?"G"         
				: lat >= -56.0?"F"         
				: lat >= -64.0?"E"         
				: lat >= -72.0?"D"         
				: "C";      

	}
}
