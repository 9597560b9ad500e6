/*
 * Collects MTData commands into a raw sample buffer and keeps the GPS-bearing commands aside. Once
 * the chosen Integration reports calibration ready, it calibrates the buffer, integrates it into
 * positions and passes them through the default PositionFilter. GPS data is merged either into the
 * calibrated samples before integration or onto the resulting positions afterwards, depending on
 * needsPressureOrGPSData. The DataConfig of the first command received is kept and used for every
 * later GPS lookup.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.sensor.xsens.data.Position;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class XsensDataTransform extends AbstractDataTransformation {

    private static final Logger log = Logger.getLogger(XsensDataTransform.class);

    private PositionFilter posFilter = PositionFilter.getDefaultFilter();
    private DataConfig dataConfig = null;

    /**
     * Sample buffer with the raw data from the sensor. When enough samples are available the integration with
     * algorithms get started.
     */
    private final ArrayList<double[]> samples = new ArrayList<>();

    /**
     * MTData commands with GPS samples, saved to prorate them on the raw samples.
     */
    private final ArrayList<MTData> commandsWithGPS = new ArrayList<>();

    /**
     * Initialized integration algorithm.
     */
    private Integration integration;

    public XsensDataTransform(final SensorDataProvider provider, final Integration integration) {
        super(provider);
		// no integration given, create the configured default one
		if (integration == null) {
			// Failures below are logged and rethrown.
			String className = Prefs.get("default_xsens_integration_class", null);
			try {
				// A missing preference leaves className null, so this lookup throws and the catch
				// below turns it into an IllegalStateException. The class needs a public
				// no-argument constructor.
				Class<?> intClass = Class.forName(className);
				this.integration = (Integration) intClass.newInstance();
				log.trace("changed integration version to: " + className);
			} catch (Exception ex) {
				log.error("could not set integration version: " + className, ex);
				throw new IllegalStateException("could not set integration version: " + className, ex);
			}
		} else {
			this.integration = integration;
		}

        // The same Integration instance, whether passed in or created, is handed on here.
        CompCtrl.setBimSensorIface(this.integration);
        log.debug("created new XsensDataTransform instance");
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        // Yields names such as "Xsens: IntegrationFIR"; getDescription returns the same text.
        return "Xsens: " + integration.getClass().getSimpleName();
    }

    /**
     * Order matters: calibrate first, then add GPS/pressure columns to the calibrated samples,
     * then integrate, then filter. GPS coordinates are attached only to positions that survive the
     * filter.
     */
    private List<RawPosition> integrateSamples(ArrayList<double[]> sampleList) {
        log.trace("start integrating " + sampleList.size() + " samples");
        final ArrayList<double[]> aData = integration.getCalibration().calib_int(sampleList);

        if (integration.needsPressureOrGPSData()) {
            addGPSAndPressureToSamples(aData);
        }

        List<RawPosition> positions = integration.positionFromAcceleration(aData);

        positions = posFilter.filterPositions(positions);

        if(!integration.needsPressureOrGPSData() && commandsWithGPS.size() > 0) {
            addGPSCoordinateToRawPositions(positions);
        }
        return positions;
    }

    /**
     * Overrides method in the abstract class AbstractDataTransformation
     */
    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
        log.trace("enter computePositionsFromSensorData");
        for (Command tmpCommand : data) {
            MTData cmd = (MTData)tmpCommand;
            DataConfig tmpConfig = cmd.getDataConfig();
            if (dataConfig == null) {
                dataConfig = tmpConfig;
            }
            // Checked only when assertions are enabled; every command must share the configuration
            // of the first one, since its column offsets are used throughout.
            assert dataConfig.CONFIGURATION_ID == tmpConfig.CONFIGURATION_ID;

            samples.add(cmd.data);
            if(cmd.hasGPS()) {
                commandsWithGPS.add(cmd);
            }
        }
        if(!integration.calibrationInitialized()) {
            // Gets the whole buffer; the integrations may or may not use these samples to set
            // their start values.
            integration.initCalibration(samples);
        }

        List<RawPosition> resultingPositions = new ArrayList<>();
        // Until calibration is ready or while the buffer is empty, an empty list is returned.
        if(integration.calibrationInitialized() && samples.size() > 0) {
            resultingPositions = integrateSamples(samples);
            if (resultingPositions.isEmpty()) {
                log.debug("movement to small, no new position available");
            }
        }
        else {
            log.debug("not yet initialized or no samples left after initialization");
        }
        log.trace("leave computePositionsFromSensorData");
        return resultingPositions;
    }

    /**
     * Walks samples and GPS commands together by time, assuming both are in ascending time order;
     * nextCommand is the first command not yet passed. Example: sample times 10, 20, 30 and
     * commands at 20 and 30. Sample 10 stops at command 20; sample 20 matches it (nextCommand=1);
     * sample 30 matches the next (nextCommand=2). Both commands are then cleared from the list.
     */
    private void addGPSAndPressureToSamples(List<double[]> samples) {
        int nextCommand = 0;
        for(double[] sample : samples) {
            // Columns 17 to 21 must exist in each calibrated sample. 17 is a flag, 18 and 19 are
            // set only when the status byte is not 0xff, and 20 and 21 are copied in every match.
            sample[17] = 0;
            for(int i = nextCommand;i < commandsWithGPS.size(); i++) {
                MTData cmd = commandsWithGPS.get(i);
                if(sample[0] == cmd.data[dataConfig.TIME]) {
                    //add gps info unless the status is 0xff
                    if(cmd.hasGPS() && cmd.data[dataConfig.GPS + 12] != 0xff) {
                        sample[17] = 1;
                        sample[18] = cmd.data[dataConfig.GPS + 3];
                        sample[19] = cmd.data[dataConfig.GPS + 4];
                    }
                    sample[20] = cmd.data[dataConfig.GPS + 0];
                    sample[21] = cmd.data[dataConfig.GPS + 1];
                    nextCommand = i + 1;
                    break;
                }
                else if(sample[0] > cmd.data[dataConfig.TIME]) {
                    //not the right command, processing is not finished, increase nextCommand
                    nextCommand = i + 1;
                    // A command older than the current sample is never matched and is dropped by
                    // the final clear.
                    continue;
                }
                else if(sample[0] < cmd.data[dataConfig.TIME]) {
                    // A newer command stays for a later sample.
                    break;
                }
            }
        }
        //remove currently used gps commands
        commandsWithGPS.subList(0, nextCommand).clear();
    }

    /**
     * Same time-ordered merge as the sample version, matched against position timestamps. Matched
     * and skipped commands are removed at the end; later ones are kept for the next call.
     */
    private void addGPSCoordinateToRawPositions(List<RawPosition> positions) {
        int nextCommand = 0;
        for(RawPosition rawPosition : positions) {
            for(int i = nextCommand;i < commandsWithGPS.size(); i++) {
                MTData cmd = commandsWithGPS.get(i);
                if(rawPosition.timestamp == cmd.data[dataConfig.TIME]) {
                    if(cmd.hasGPS()) {
                        GPS gps = new GPS();
                        gps.initValues(cmd.data, dataConfig.GPS);
                        // The GPS object also keeps the full GPS values on the position.
                        rawPosition.setCoordinate(gps.getCoordinate());
                        //add all gross gps values
                        rawPosition.setGPSInfo(gps);
                    }
                    else {
                        rawPosition.setCoordinate(Position.getCoordinate(cmd));
                    }
                    nextCommand = i + 1;
                    break;
                }
                else if(rawPosition.timestamp > cmd.data[dataConfig.TIME]) {
                    //not the right command, processing is not finished, increase nextCommand
                    nextCommand = i + 1;
                    continue;
                }
                else if(rawPosition.timestamp < cmd.data[dataConfig.TIME]) {
                    break;
                }
            }
        }
        //remove currently used gps commands
        commandsWithGPS.subList(0, nextCommand).clear();
    }
}
