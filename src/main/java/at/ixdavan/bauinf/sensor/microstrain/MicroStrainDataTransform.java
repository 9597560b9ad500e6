/*
 * Turns batches of sensor commands into filtered positions. Each command becomes a 14-value sample
 * in a list that persists across calls. Start values are set up once through the integration's
 * calibration, and the samples are then calibrated, integrated from acceleration to positions,
 * converted and filtered. The integration class comes from Prefs, with Integration2 as the
 * fallback.
 */
package at.ixdavan.bauinf.sensor.microstrain;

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

public class MicroStrainDataTransform extends AbstractDataTransformation {

	private final static Logger log = Logger.getLogger(MicroStrainDataTransform.class);
	
	private Integration integration;
	private PositionFilter posFilter;

	private final ArrayList<double[]> samples;
	
	public static final int CALIB_NUM = 0;

    /**
     * Picks setupInitialValue over computeInitialValue when no start values exist; it is cleared
     * for IntegrationFIR, which gets a fixed start vector instead.
     */
    private boolean USE_DYNAMIC_INIT_VALUE_SETUP = true;

    @SuppressWarnings("static-access")
	public MicroStrainDataTransform(final SensorDataProvider provider) {
		super(provider);
		// Integration2 stays in use when the class named in Prefs cannot be loaded, created or
		// cast; the error is only logged.
		integration = new Integration2();
		posFilter = PositionFilter.getDefaultFilter();
		samples = new ArrayList<double[]>();
		
		final String className = Prefs.get("default_microstrain_integration_class", null);
		try {
			final Class<?> intClass = Class.forName(className);
	        integration = (Integration) intClass.newInstance();
            if (integration instanceof IntegrationFIR) {
            	USE_DYNAMIC_INIT_VALUE_SETUP  = false;
            }
	        // Runs only after a successful swap, so the default Integration2 is never handed to
	        // CompCtrl.
	        CompCtrl.setBimSensorIface(integration);
	        log.trace("changed integration version to: " + className);
		} catch (final Exception ex) {
			log.error("could not set integration version: " + className, ex);
		}
		
		log.debug("created new MicroStrainDataTransform instance");
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "MicroStrain: " + integration.getClass().getSimpleName();
	}


	private List<RawPosition> integrateSamples(final ArrayList<double[]> sampleList) {
		log.trace("start integrating "+sampleList.size()+" samples");
		// Order matters: calibration first, then integration to positions, then conversion to
		// RawPosition, then the filter, which may return an empty list.
		final ArrayList<double[]> aData = integration.getCalibration().calib_int(sampleList);
		final ArrayList<double[]> dData = integration.positionFromAcceleration(aData);
		final List<RawPosition> positions = transformToPositions(dData);
		return posFilter.filterPositions(positions);
	}

	@Override
	protected List<RawPosition> computePositionsFromSensorData(final Command[] data) {
		log.trace("enter computePositionsFromSensorData");
		
		// Samples accumulate across calls until calibration's calib_int takes them out as it
		// integrates them.
		for (final Command cmd : data) {
			// Each command must be a GetGStabilizedQuatsAndVects; any other Command fails this
			// cast with a ClassCastException.
			final double[] tmpSample = commandToFileFormat((GetGStabilizedQuatsAndVects)cmd);
			samples.add(tmpSample);
		}
		
		// Setup runs only while the calibration has no start values; if they are still null
		// afterwards, an empty list is returned and the samples wait for the next call.
		if (integration.getCalibration().getStartwerte() == null) {
			if (integration instanceof IntegrationFIR) {
				// Fixed 14-element start vector, zero except for -9.81 at index 3.
				final double[] tmp = new double[] {0, 0, 0, -9.81, 0, 0, 0, 0, 0, 0, 0, 0 ,0, 0};
				integration.getCalibration().setStartwerte(tmp);
			} else if (USE_DYNAMIC_INIT_VALUE_SETUP) {
				integration.getCalibration().setupInitialValue(samples);
			} else {
				final double[] initialValue = computeInitialValue();
				integration.getCalibration().setStartwerte(initialValue);
			}
		}
		
		List<RawPosition> resultingPositions = new ArrayList<RawPosition>();
		
		if (integration.getCalibration().getStartwerte() != null) {
			
			// With CALIB_NUM at 0, this only requires at least one collected sample.
			if (samples.size() > MicroStrainDataTransform.CALIB_NUM) {
				resultingPositions = integrateSamples(samples);
				if (resultingPositions.isEmpty()) {
					log.debug("movement to small, no new position available");
				}
			}
		}
		
		log.trace("leave computePositionsFromSensorData");
		return resultingPositions ;
	}

	private double[] computeInitialValue() {
		double[] initVal = null;
		
		// A null result from berechneStartwerte is passed on and leaves the start values unset.
		if (CALIB_NUM <= samples.size()) {
			initVal = integration.getCalibration().berechneStartwerte(samples,CALIB_NUM);

			if(initVal != null) {
				log.info("initial value successfully setup");
			}
		} else {
			if (log.isTraceEnabled()) {
				log.trace("not enough samples available: " + samples.size() + " instead of " + CALIB_NUM);
			}
		}
		log.debug("initial value computed: " + initVal);
		
		return initVal;
	}
	
	public static final double[] commandToFileFormat(final GetGStabilizedQuatsAndVects cmd) {
		// Index 0 comes from data[13], indices 1-6 from data[7..12], 7-9 from data[4..6] and 10-13
		// from data[0..3]; fileToCommandFormat applies the exact inverse.
		final double[] sample = new double[cmd.getDataLength()];
		sample[0] = cmd.data[13];
		sample[1] = cmd.data[7];
		sample[2] = cmd.data[8];
		sample[3] = cmd.data[9];
		sample[4] = cmd.data[10];
		sample[5] = cmd.data[11];
		sample[6] = cmd.data[12];
		sample[7] = cmd.data[4];
		sample[8] = cmd.data[5];
		sample[9] = cmd.data[6];
		sample[10] = cmd.data[0];
		sample[11] = cmd.data[1];
		sample[12] = cmd.data[2];
		sample[13] = cmd.data[3];
		return sample;
	}
	
	public static final GetGStabilizedQuatsAndVects fileToCommandFormat(final double[] sample) {
		GetGStabilizedQuatsAndVects cmd = new GetGStabilizedQuatsAndVects();
		// Only 14-value samples are converted; any other length returns null.
		if (sample.length == 14) {
			cmd.data[13] = sample[0];
			cmd.data[7] = sample[1];
			cmd.data[8] = sample[2];
			cmd.data[9] = sample[3];
			cmd.data[10] = sample[4];
			cmd.data[11] = sample[5];
			cmd.data[12] = sample[6];
			cmd.data[4] = sample[7];
			cmd.data[5] = sample[8];
			cmd.data[6] = sample[9];
			cmd.data[0] = sample[10];
			cmd.data[1] = sample[11];
			cmd.data[2] = sample[12];
			cmd.data[3] = sample[13];
		} else {
			cmd = null;
		}
		return cmd;
	}
}
