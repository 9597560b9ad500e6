/*
 * Turns parsed NMEA commands into local positions. Each GGA fix is converted from
 * degrees-and-minutes to signed decimal degrees, mapped through a LocalToWorldMapping and stamped
 * with the current system time. The mapping starts as the one held by CompCtrl. If that mapping is
 * the identity, the first GGA fix builds a new mapping around itself, and later fixes reuse it.
 * Elements of any other type are skipped.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class NMEADataTransform extends AbstractDataTransformation{
	
	/**
	 * setMapping replaces this with a new instance, which is no longer IDENTITY by reference, so
	 * the rebuild happens at most once per transform.
	 */
	private LocalToWorldMapping mapping = null;

	public NMEADataTransform(SensorDataProvider provider) {
		super(provider);
		mapping = CompCtrl.getInstance().getMapping();
	}
	
	@Override
	protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
		List<RawPosition> rawPositions = new ArrayList<>();

		for (Command command : data) {
			// The cast assumes the provider delivers only NMEACommand instances; any other Command
			// type throws ClassCastException.
			NMEAElement elem = ((NMEACommand) command).getDataElement();

			if (elem instanceof GGAElement && mapping == LocalToWorldMapping.IDENTITY) {
				setMapping((GGAElement) elem);
			}
			
			if(elem instanceof GGAElement) {
				double lat = calculateDecimalDegrees(((GGAElement)elem).LATITUDE)* getSign(((GGAElement)elem).N_S_INDICATOR);
				double lon = calculateDecimalDegrees(((GGAElement)elem).LONGITUDE)* getSign(((GGAElement)elem).E_W_INDICATOR);
				double alt = ((GGAElement)elem).MSL_ALTITUDE;
				
				Coordinate c = new Coordinate(lat,lon,alt);
				Vector3D mappedCoordinate = mapping.toLocal(c);
				
				// The timestamp is the processing time in milliseconds, not the UTC time carried
				// in the sentence.
				RawPosition pos = new RawPosition(System.currentTimeMillis(), mappedCoordinate.x,mappedCoordinate.y,mappedCoordinate.z);
				
				rawPositions.add(pos);				
			}
			
			//TODO: If we need other information than the GGA Element, it needs to be added here
		}

		return rawPositions;
	}
	
	/**
	 * Builds a five-point mapping: the fix itself at local (0,0,0), plus four corners 0.01 degrees
	 * away in latitude and longitude. Each corner is paired with a vector made from the centre's
	 * and the corner's easting and northing differences, with z fixed at 0.
	 */
	private void setMapping(GGAElement elem) {
		double lat = calculateDecimalDegrees(elem.LATITUDE *getSign(elem.N_S_INDICATOR));
		double lon = calculateDecimalDegrees(elem.LONGITUDE * getSign(elem.E_W_INDICATOR));
		double alt = elem.MSL_ALTITUDE;
		
		Coordinate center = new Coordinate(lat, lon, alt);
		
		Coordinate cMinLatMinLon = new Coordinate(lat-0.01, lon-0.01, alt);
		Coordinate cMaxLatMinLon = new Coordinate(lat+0.01, lon-0.01, alt);
		Coordinate cMinLatMaxLon = new Coordinate(lat-0.01, lon+0.01, alt);
		Coordinate cMaxLatMaxLon = new Coordinate(lat+0.01, lon+0.01, alt);
		
		Vector3D maxXmaxY = new Vector3D(
			center.getEasting()-cMinLatMinLon.getEasting(), 
			center.getNorthing()-cMinLatMinLon.getNorthing(), 
			0.0);
		
		Vector3D maxXminY = new Vector3D(
			center.getEasting()-cMaxLatMinLon.getEasting(), 
			center.getNorthing()-cMaxLatMinLon.getNorthing(), 
			0.0);
		
		Vector3D minXmaxY = new Vector3D(
			center.getEasting()-cMinLatMaxLon.getEasting(), 
			center.getNorthing()-cMinLatMaxLon.getNorthing(), 
			0.0);
		
		Vector3D minXminY = new Vector3D(
			center.getEasting()-cMaxLatMaxLon.getEasting(), 
			center.getNorthing()-cMaxLatMaxLon.getNorthing(), 
			0.0);
		
		mapping = new LocalToWorldMapping();
		mapping.addPointMapping(new Vector3D(0.0, 0.0,0.0), center , true);
		
		
		mapping.addPointMapping(minXminY, cMinLatMinLon, true);
		mapping.addPointMapping(maxXminY, cMinLatMaxLon, true);
		mapping.addPointMapping(minXmaxY, cMaxLatMinLon, true);
		mapping.addPointMapping(maxXmaxY, cMaxLatMaxLon, true);
		
		mapping.isReadyToTransform();
	}

	public static String commandToFileFormat(NMEACommand nmeaCommand) {
		// TODO also process TimeStamp?
		return nmeaCommand.getDataElement().toString();
	}

	/**
	 * Returns 1 for "N" or "E" and -1 for anything else, including "S", "W" and an empty string; a
	 * null indicator throws NullPointerException.
	 */
	private int getSign(String sign) {
		return sign.equals("N") || sign.equals("E") ? 1 : -1;
	}

	/*
	 * Converts the NMEA degrees into actual decimal degrees
	 * NMEA format DDDMM.MMMMM, first part is degree, second part is minutes
	 */
	private double calculateDecimalDegrees(double NMEAdegrees) {
		// Integer division by 100 keeps the whole degrees: for 4807.038, floor gives 4807 and
		// 4807/100 is 48, so the result is 48 + 7.038/60 ≈ 48.1173.
		int degrees = ((int)Math.floor(NMEAdegrees))/100;
		return (NMEAdegrees - degrees*100)/60 + degrees;
	}
	
	@Override
	public String getDescription() {
		return this.getName();
	}

	@Override
	public String getName() {
		return "NMEA data";
	}
}
