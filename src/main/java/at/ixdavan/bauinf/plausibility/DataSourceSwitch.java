package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

/**
 * Chooses between the GPS fix, mapped into local coordinates, and the IMU-derived position.
 */
public class DataSourceSwitch {
	private static final Logger log = Logger.getLogger(DataSourceSwitch.class);

	// ---------------------------------------------------------------------------------------------
	private RawPosition lastUsedGPS = null;
	private LocalToWorldMapping mapping;
	
	public DataSourceSwitch() {
		// If the file is missing or unreadable, the mapping stays incomplete and every position
		// falls back to the IMU.
		File mappingFile = Prefs.getFile("local_to_global_file", "");
		mapping = createMappingFromFile(mappingFile);
		if (!mapping.isReadyToTransform())
			log.error("Mapping file does not contain complete mapping, GPS will be ignored.");
	}
	
	/**
	 * Never changes newTransformedPosition; the result is always a new copy.
	 */
	public CorrectedPosition computeNextPosition(CorrectedPosition lastPos, RawPosition p, 
			CorrectedPosition newTransformedPosition) {
		// prefer the GPS position if it is available and the mapping is complete
		CorrectedPosition computedPos = new CorrectedPosition(newTransformedPosition);
		if (mapping.isReadyToTransform() && p.hasCoordinate()) {
			Vector3D gpsPosition = mapping.toLocal(p.getCoordinate());
			// Only taken when the mapping is complete and this reading carries a GPS coordinate. The
			// file maps to altitude 0, so the mapped z is the fix's altitude: z stays the IMU's.
			computedPos.setXYTo(gpsPosition.x, gpsPosition.y);
			log.info("Use GPS position. status: " + p.getGPSInfo().data[GPS.STATUS]);
		} else {
			log.info("Use IMU position.");
		}
		return computedPos;
	}
	
	/**
	 * Create mapping from a file containing pairs of local -> global coordinates,
	 * separated by '->' on each line; Coordinates need to be separated by spaces.
	 * Lines starting with '#' and empty lines are ignored.
	 * Example: (17 0.9 -> 47.0 15.0)
	 */
	private static LocalToWorldMapping createMappingFromFile(File mappingFile) {
		LocalToWorldMapping mapping = new LocalToWorldMapping();
		try (BufferedReader reader = new BufferedReader(new FileReader(mappingFile))) {
			String line;
			// One malformed line ends reading, but the pairs already added before it remain in the
			// mapping.
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.isEmpty()) continue;
				// Only the parts before and after the first "->" are used; a line without "->"
				// throws and ends reading.
				String[] coords = line.split("->");
				// Splits on single whitespace characters, so two spaces in a row give an empty
				// token and a parse failure. Example: "17 0.9" gives local (17, 0.9, 0).
				Vector2D localXY = parseDatum(coords[0].trim().split("\\s"));
				Vector3D local = new Vector3D(localXY.x, localXY.y, 0);
				Vector2D globalLatLon = parseDatum(coords[1].trim().split("\\s"));
				// Right side is read as latitude then longitude, with altitude fixed at 0.
				Coordinate tmpCoord = new Coordinate(globalLatLon.x, globalLatLon.y, 0);
				mapping.addPointMapping(local, tmpCoord, true);
			}
		} catch (Exception e) {
			log.error("Could not read local to global mapping from file: " + mappingFile, e);
		}
		return mapping;
	}
	
	private static Vector2D parseDatum(String[] local) {
		// Only the first two tokens are read; any further tokens are ignored.
		double a = Double.parseDouble(local[0].trim());
		double b = Double.parseDouble(local[1].trim());
		return new Vector2D(a, b);
	}
}
