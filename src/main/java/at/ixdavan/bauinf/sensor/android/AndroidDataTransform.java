/*
 * Turns batches of Android sensor commands into positions. Samples pile up in a list kept between
 * calls. Once calibration has been set up from a still stretch, the chosen Integration rotates and
 * calibrates them, integrates them to displacement rows, and those rows pass through the position
 * filter. The Integration class is named in prefs, built in the constructor, and also registered
 * with CompCtrl, so the same instance serves both.
 */
package at.ixdavan.bauinf.sensor.android;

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

public class AndroidDataTransform extends AbstractDataTransformation {

    private static final Logger log = Logger.getLogger(AndroidDataTransform.class);
    private static final String DEFAULT_CLASS = "at.ixdavan.bauinf.sensor.android.Integration2Body";
    private Integration integration;
    private PositionFilter posFilter = PositionFilter.getDefaultFilter();

    /**
     * Calibration and integration remove the entries they consume from this list. Samples they
     * cannot use yet stay here for the next batch.
     */
    private final ArrayList<double[]> samples = new ArrayList<double[]>();

    /**
     * The integration class is named in prefs and built by reflection. If that fails, the error is
     * logged and the default integration class is used instead.
     */
    public AndroidDataTransform(SensorDataProvider provider) {
        super(provider);
        String className = Prefs.get("default_android_integration_class", DEFAULT_CLASS);
        Class<?> intClass;
        try {
            intClass = Class.forName(className);
            integration = (Integration) intClass.newInstance();
            CompCtrl.setBimSensorIface(integration);
            log.trace("changed integration version to: " + className);
        } catch (Exception ex) {
            log.error("could not set integration version: " + className, ex);
            try {
                integration = (Integration) Class.forName(DEFAULT_CLASS).newInstance();
                CompCtrl.setBimSensorIface(integration);
            } catch (Exception defEx) {
                throw new IllegalStateException("could not set integration version: " + DEFAULT_CLASS, defEx);
            }
        }
        log.debug("created new AndroidDataTransform instance");
    }
    
    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "Android: " + integration.getClass().getSimpleName();
    }

    /**
     * calib_int empties sampleList while calibrating, so the samples can be integrated only once.
     * positionFromAcceleration then keeps its own window and velocity state between calls.
     */
    private List<RawPosition> integrateSamples(ArrayList<double[]> sampleList) {
        log.trace("start integrating " + sampleList.size() + " samples");
        ArrayList<double[]> aData = integration.getCalibration().calib_int(sampleList);
        ArrayList<double[]> dData = integration.positionFromAcceleration(aData);
        List<RawPosition> positions = transformToPositions(dData);
        return posFilter.filterPositions(positions);
    }

    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
        log.trace("enter computePositionsFromSensorData");
        for (Command cmd : data) {
            // Each command must be an AndroidData, or the cast throws. Copying the array keeps the
            // list apart from the command's own array.
            double[] tmpSample = commandToFileFormat((AndroidData)cmd);
            samples.add(tmpSample);
        }

        List<RawPosition> resultingPositions = new ArrayList<RawPosition>();

        if (!integration.calibrationInitialized() && !samples.isEmpty()) {
            // The time is read before initCalibration, because a successful setup drops leading
            // samples from the list.
            double time = samples.get(0)[0];
            integration.initCalibration(samples);
            if (integration.calibrationInitialized()) {
                // On the call where calibration first succeeds, an origin at the first buffered
                // sample time is emitted ahead of any integrated positions.
                resultingPositions.add(new RawPosition(time, 0.0, 0.0, 0.0));
            }
        }
        // After setup succeeds in this same call, the remaining still and later samples are
        // integrated at once, not held for the next batch.
        if (integration.calibrationInitialized() && samples.size() > 0) {
            List<RawPosition> integratedPositions = integrateSamples(samples);
            if (resultingPositions.isEmpty()) {
                resultingPositions = integratedPositions;
            } else {
                resultingPositions.addAll(integratedPositions);
            }
            if (resultingPositions.isEmpty()) {
                log.debug("movement to small, no new position available");
            }
        }

        log.trace("leave computePositionsFromSensorData");
        return resultingPositions;
    }

    /**
     * Returns a full-length copy of the command's array, so later edits do not reach the command.
     */
    public static final double[] commandToFileFormat(AndroidData cmd) {
        double[] sample = new double[cmd.data.length];
        System.arraycopy(cmd.data, 0, sample, 0, sample.length);
        return sample;
    }

    /**
     * Returns null unless the array has exactly 14 fields. For example, a 13-element row gives
     * null.
     */
    public static final AndroidData fileToCommandFormat(double[] sample) {
        AndroidData cmd = new AndroidData();
        if(cmd.data.length == sample.length) {
            System.arraycopy(sample, 0, cmd.data, 0, cmd.data.length);
        } else {
            cmd = null;
        }
        return cmd;
    }
}
