/*
 * Turns IMU commands into filtered positions. The constructor loads the Integration class named by
 * the "default_memsense_integration_class" preference, falls back to MemSenseIntegration on any
 * exception, and registers the result with CompCtrl. Each computePositionsFromSensorData call
 * appends the commands' data arrays to samples. It then asks the integration to initialize
 * calibration if it is not yet initialized. Once calibration is ready and samples is not empty, it
 * runs calib_int, positionFromAcceleration and the position filter.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects the data of every command it receives and integrates the samples not yet integrated on each call.
 */
public class MemSenseWirelessIMUDataTransform extends AbstractDataTransformation {
	private final static Logger log = Logger.getLogger(MemSenseWirelessIMUDataTransform.class);
	private PositionFilter posFilter = PositionFilter.getDefaultFilter();
	/**
	 * Appended to here; calibration's calib_int takes the samples out as it integrates them.
	 */
	private final ArrayList<double[]> samples = new ArrayList<double[]>();
	private Integration integration;
	
	public MemSenseWirelessIMUDataTransform(SensorDataProvider provider) {
        super(provider);
        String className=Prefs.get("default_memsens_integration_class", "at.ixdavan.bauinf.sensor.memsense.MemSenseIntegration");
        try {
            Class<?> intClass = Class.forName(className);
            // Needs a public no-argument constructor; a class that is not an Integration fails the
            // cast, and the catch then installs MemSenseIntegration.
            integration=(Integration)intClass.newInstance();
            CompCtrl.setBimSensorIface(integration);
            log.trace("changed integration version to: "+className);
            
        } catch (Exception ex) {
            log.error("could not set integration version: "+className, ex);
            integration=new MemSenseIntegration();
            CompCtrl.setBimSensorIface(integration);
        }
        
        log.debug("created new MemsSenseWirelessIMUDataTransform instance");
	}
    
	private List<RawPosition> integrateSamples(ArrayList<double[]> sampleList) {
		log.trace("start integrating " + sampleList.size() + " samples");
		ArrayList<double[]> aData = integration.getCalibration().calib_int(sampleList);
		List<RawPosition> positions = integration.positionFromAcceleration(aData);
		
		return posFilter.filterPositions(positions);
	}
	
	@Override
	protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
		log.trace("enter computePositionsFromSensorData");
		
		for (Command tmpCommand : data) {
			// Every command must be a MemSenseWirelessIMUCmd, otherwise the cast throws
			// ClassCastException.
			final MemSenseWirelessIMUCmd cmd = (MemSenseWirelessIMUCmd)tmpCommand;
			samples.add(cmd.data);
		}
		
	    if (!integration.calibrationInitialized()) {
	        // Gets the same shared list, so initialization and later integration work on the same
	        // samples.
	        integration.initCalibration(samples);
	    }
	    
	    List<RawPosition> resultingPositions = new ArrayList<RawPosition>();
	    // Checked again after initCalibration. With StrapDown, calibrationInitialized always
	    // returns false, so this branch never runs and an empty list is returned.
	    if(integration.calibrationInitialized() && samples.size() > 0) {
	        resultingPositions = integrateSamples(samples);
	        
	        if (resultingPositions.isEmpty()) {
	            log.debug("movement to small, no new position available");
	        }
	    } else {
	        log.debug("not yet initialized or no samples left after initialization");
	    }
		
		log.trace("leave computePositionsFromSensorData");
		return resultingPositions;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "MemSense BT IMU";
	}
}
