/*
 * Pairs a sensor type with an id string that has no whitespace, and converts it to and from the
 * text form "Type::id", where the type part is the type's display name. The static block builds a
 * regex from all type names, so fromString only accepts known types. Equality, hashing and
 * ordering all rest on the type first and the id second.
 */
package at.ixdavan.bauinf.sensor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensorId implements Comparable<SensorId> {

	public static final String WHITESPACE_REGEX = ".*\\s.*";
	public static final String DELIMITER = "::";
	public static final String PARSING_REGEX;
	public static final int SENSOR_TYPE_GROUP = 1;
	public static final int SENSOR_ID_GROUP = 2;
	
	static {
		StringBuilder regex = new StringBuilder("(");

		for (SensorType tmpType : SensorType.values() ) {
			regex.append(tmpType.toString() + "|");
		}
		// Drops the trailing "|" left by the loop over the type names.
		regex.setLength(regex.length() - 1);
		
		// The pattern becomes, for example, "(Xsens|MicroStrain|...)::(\S*)". So "Xsens::imu1"
		// yields group 1 "Xsens" and group 2 "imu1", and "Xsens::" yields an empty id.
		regex.append(")" + DELIMITER + "(\\S*)");
		PARSING_REGEX = regex.toString();
	}
	
	public final SensorType type;

	public final String id;
	
	public SensorId(SensorType type, String id) {
		assert !type.toString().contains(DELIMITER);
		if (id.matches(WHITESPACE_REGEX)) {
			throw new IllegalArgumentException("The ID is not allowed to contain whitespaces");
		}
		
		this.type = type;
		this.id = id;
	}
	
	public static SensorId fromString(String sensorId) {
		SensorId parsedId = null;
		
		Pattern pattern = Pattern.compile(PARSING_REGEX);
		Matcher m = pattern.matcher(sensorId);
		// The whole string must match; anything else returns null instead of throwing.
		if (m.matches()) {
			SensorType type = SensorType.fromString(m.group(SENSOR_TYPE_GROUP));
			if (type != null) {
				String id = m.group(SENSOR_ID_GROUP);
				parsedId = new SensorId(type, id);
			}
		}
		
		return parsedId;
	}
	
	public static String replaceWhiteSpaces(String orig) {
		return orig.replaceAll("\\s", "_");
	}
	
	@Override
	public String toString() {
		return type.toString() + DELIMITER + id;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean equality = false;
		if (other instanceof SensorId) {
			SensorId otherId = (SensorId) other;
			equality = type == otherId.type && id.equals(otherId.id); 
		}
		
		return equality;
	}
	
	@Override
	public int hashCode() {
		// Only the type is hashed, which stays consistent with equals, but all ids of one type
		// share a hash bucket.
		return type.hashCode();
	}

	@Override
	public int compareTo(SensorId other) {
		// Sorts by enum declaration order of the type, then alphabetically by id.
		return type == other.type ? 
				id.compareTo(other.id) : type.compareTo(other.type);
	}
}
