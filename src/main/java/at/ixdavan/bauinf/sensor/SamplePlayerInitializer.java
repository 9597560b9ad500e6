/*
 * Prepares playback of a recorded sample file: it creates one blocking data proxy per recorded
 * sensor, wires each to a parser chosen by sensor type, parses the whole file into timed data and
 * wraps it in a Player. Multi-sensor files are read through a container holding several sensors;
 * other files are treated as a single sensor of the type passed in.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.AbstractParser;
import at.ixdavan.bauinf.io.GenericSampleParser;
import at.ixdavan.bauinf.io.MultiSensorSampleFileFilter;
import at.ixdavan.bauinf.io.NMEASampleParser;
import at.ixdavan.bauinf.io.SensorSampleContainer;
import at.ixdavan.bauinf.player.BlockingDataProviderProxy;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SamplePlayerInitializer {
	private static final Logger log = Logger.getLogger(SamplePlayerInitializer.class);
	private List<SensorDataProvider> providers = new ArrayList<SensorDataProvider>();
	private Player player = null;
		
	public SamplePlayerInitializer(File f, SensorType sensorType) {		
		// For a multi-sensor file the sensorType argument is not used; each sensor's type comes
		// from the file.
		if(new MultiSensorSampleFileFilter().accept(f)) {
			initFromMultiSensorFile(f);
			
		} else {
			initFromOldFileFormat(f, sensorType);
		}
	}
	
	public List<SensorDataProvider> getProviders() {
		return providers;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	private void initFromOldFileFormat(File f, SensorType sensorType) {
		SensorId sensorId = new SensorId(sensorType, "file");
		
		BlockingDataProviderProxy dataProxy 
		= new BlockingDataProviderProxy(sensorId);		
		providers.add(dataProxy);
		
		TimedDataParser parser = getParser(sensorType, dataProxy);
		
		List<TimedData> data = AbstractParser.load(f, parser);
		// The whole file is loaded into a list before the Player is built.
		player = new Player(data);
	}
	
	private void initFromMultiSensorFile(File f) {
		try {
			SensorSampleContainer container 
				= SensorSampleContainer.open(f, true);
			
			Map<SensorId, TimedDataParser> parsers 
				= new HashMap<SensorId, TimedDataParser>();
			
			List<SensorDataProvider> tmpProviders = new ArrayList<SensorDataProvider>();
						
			for(SensorId sensorId:container.getSensors()) {
				/*
				 * Here we set the id to "file_" + id (as it was specified in the samplefile)
				 */
				SensorId modifiedID = new SensorId(sensorId.type, "file_"+ sensorId.id);				
				BlockingDataProviderProxy dataProxy 
				= new BlockingDataProviderProxy(modifiedID);		
				tmpProviders.add(dataProxy);
				
				TimedDataParser parser = getParser(modifiedID.type, dataProxy);
				// Parsers are keyed by the id as the container reports it, not by the prefixed id
				// the proxies carry.
				parsers.put(sensorId, parser);								
			}
			
			List<TimedData> data = container.parse(parsers);
			// Providers are replaced only after parsing succeeds, so an IOException leaves the
			// list empty and the player null.
			providers = tmpProviders;
			player = new Player(data);			
		} catch (IOException e) {
			log.error("could not open sample file: " + f, e);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private TimedDataParser getParser(SensorType sensor, TimedDataConsumer consumer) {
		TimedDataParser parser = null;
		
		switch(sensor) {
			// The IMU types share GenericSampleParser, parameterised with a type-specific class;
			// GT750GPS alone uses an NMEA parser.
			case MICROSTRAIN: parser = new GenericSampleParser(MicroStrainDataTransform.class, consumer);
				break;
			case XSENS: parser = new GenericSampleParser(MTData.class, consumer);
				break;
			case ANDROID: parser = new GenericSampleParser(AndroidDataTransform.class, consumer);
				break;
			case GT750GPS: parser = new NMEASampleParser(consumer);
				break;
			case MEMSENSE: parser = new GenericSampleParser(MemSenseWirelessIMUCmd.class, consumer);
				break;
			// An unknown type is logged and yields null, which is then handed on as the parser.
			default: log.error("unknown sensor: " + sensor);
		}
		
		return parser;
	}
}
