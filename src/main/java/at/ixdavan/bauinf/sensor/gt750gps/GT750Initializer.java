/*
 * Looks for a Bluetooth device whose friendly name matches, opens a connection to it and starts a
 * sensor thread. The thread runs a ContinuousAgent that uses NMEACommand for reading and
 * NMEAProcessingStrategy for processing. All the work happens in the constructor. A non-null agent
 * marks success. Every failure is logged and leaves agent null, which initializationSuccessful
 * reports. getAdditionalLines supplies "#" comment lines that describe the NMEA fields.
 */
package at.ixdavan.bauinf.sensor.gt750gps;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.BTSensorIO;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.NMEAProcessingStrategy;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

import org.apache.log4j.Logger;

public class GT750Initializer implements SensorInitializer {

	private static final Logger log = Logger.getLogger(GT750Initializer.class);
	/**
	 * Passed unchanged to ContinuousAgent as its chunk size.
	 */
	private static final int CHUNK_SIZE = 1;

	/**
	 * Set only after the connection is open and the thread has started; reset to null on any
	 * failure in that step.
	 */
	private AbstractSensorAgent agent = null;

	public GT750Initializer(final String friendlyName) {
		RemoteDevice btDevice = null;
		int port = -1;

		// The escaped name goes only into the SensorId; the device comparison below uses the raw
		// name.
		final String escapedName = SensorId.replaceWhiteSpaces(friendlyName);
		final SensorId sensorId = new SensorId(SensorType.GT750GPS, escapedName);
		BTSensorIO io = null;

		try {
			// Option 0 is the JSR-82 CACHED option: it lists devices from earlier inquiries and
			// starts no new search.
			final RemoteDevice[] rem = LocalDevice.getLocalDevice().getDiscoveryAgent().retrieveDevices(0);

			// The first device whose name matches is used; later ones are not checked.
			for (int cnt = 0; cnt < rem.length; cnt++) {
				try {
					// With false, the name known to the local stack is used where there is one,
					// instead of asking the remote device.
					if (friendlyName.equals(rem[cnt].getFriendlyName(false))) {
						btDevice = rem[cnt];
						// The one-based position of the match is the channel used only if the device
						// shows no serial port service.
						port = cnt + 1;
						break;
					}
				} catch (IOException e) {
					// A failed name lookup on one device is logged and the scan moves on to the
					// next device.
					log.error("I/O Error", e);
				}
			}
		} catch (BluetoothStateException e) {
			log.error("error during opening bluetooth connection", e);
		} catch (IOException e) {
			log.error("I/O Error", e);
		}
		// When no name matched, nothing is opened, agent stays null and initialization counts as
		// failed.
		if (btDevice != null) {
			try {
				io = new BTSensorIO();
				io.openBTConnection(btDevice, port);
				// The agent is built only once the connection is open, so it never gets an
				// unconnected stream.
				agent = new ContinuousAgent(io, sensorId, new NMEACommand(), new NMEAProcessingStrategy(), CHUNK_SIZE);
				SensorManager.startSensorThread(agent);
			} catch (Exception e) {
				// Any exception from opening, building or starting resets agent and closes an io
				// that was created.
				agent = null;
				if (io != null) {
					io.close();
				}
				log.error("error during opening bluetooth connection", e);
			}
		}
	}

	@Override
	public AbstractSensorAgent getAgent() {
		return agent;
	}

	@Override
	public List<String> getAdditionalLines() {
		// A new list on each call; each entry starts with "#".
		List<String> lines = new ArrayList<String>();

		lines.add("#" + "Description of NMEA subprotocol fields:");
		lines.add("#" + "GGA: $GPGGA, UTC Time, Latitude, N/S Indicator, Longitude, E/W Indicator, Position Fix Indicator, Satellites Used, HDOP, MSL Altitude, Units (Meters), Geoid Separation, Units (Meters), Age of Diff. Corr. (second), Diff. Ref Station ID*Checksum");
		lines.add("#" + "GLL: $GPGLL, Latitude, N/S Indicator, Longitude, E/W Indicator, UTC Time, Status*Checksum");
		lines.add("#" + "GSA: $GPGSA, Mode1, Mode2, Satellites Used in Ch1, Satellites Used in Ch2, .. , Satellites Used in Ch12, PDOP, HDOP, VDOP*Checksum");
		lines.add("#" + "GSV: $GPGSV, NR. Datapackets, Current Datapacket Nr, Nr. of satellites in view, |1..4| Satellite PRN, Elevation (degrees), Azimuth (degrees), SNR ||*Checksum");
		lines.add("#" + "RMC: $GPRMC, UTC Time, Status, Latitude, N/S Indicator, Longitude, E/W Indicator, Speed over Ground (Knots), Course over Ground (degrees), Date (ddmmyy), Magnetic Variation, *Checksum");
		lines.add("#" + "VTG: $GPVTG, Measure Heading, True, Measure Heading, Magnetic, horizontal speed (Knots), Units (Knots), horizontal speed (km/h), Units (km/h)*Checksum");
		return lines;
	}

	@Override
	public boolean initializationSuccessful() {
		return agent != null;
	}
}
