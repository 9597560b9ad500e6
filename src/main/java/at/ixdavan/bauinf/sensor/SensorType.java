/*
 * Lists the supported sensor kinds, each flagged with whether the old file format is supported.
 * Each kind also gets a display name that both toString and fromString use, so parsing expects
 * "MicroStrain", not "MICROSTRAIN".
 */
package at.ixdavan.bauinf.sensor;

public enum SensorType {
	
	XSENS(true), 
	MICROSTRAIN(true),
	ANDROID(true),
	GT750GPS(false),
	DRM4000(false),
	MEMSENSE(false);
	
	private final boolean oldFileFormatSupport;

	private SensorType(boolean oldFileFormatSupport) {
		this.oldFileFormatSupport = oldFileFormatSupport;
	}
	
	public boolean isOldFileFormatSupported() {
		return oldFileFormatSupport;
	}

	@Override
	public String toString() {
		String s;

			switch (this) {
			case XSENS:
				s = "Xsens";
				break;
			case MICROSTRAIN:
				s = "MicroStrain";
				break;
			case ANDROID:
				s = "Android";
				break;
			case GT750GPS:
				s = "GT750GPS";
				break;
			case DRM4000:
				s = "DRM4000";
				break;
			case MEMSENSE:
				s = "MemSense";
				break;
			default:
				throw new RuntimeException("unknown type: " + super.toString());
			}

		return s;
	}
	
	public static SensorType fromString(String value) {
		SensorType parsed = null;
		for (SensorType type : SensorType.values()) {
			// The match is case-sensitive and unknown names give null; a null value throws
			// NullPointerException here.
			if (value.equals(type.toString())) {
				parsed = type;
				break;
			}
		}
		
		return parsed;
	}
}
