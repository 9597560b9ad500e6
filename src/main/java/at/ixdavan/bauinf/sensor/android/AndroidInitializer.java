/*
 * Builds a continuous agent for the internal Android sensor and starts its thread in the
 * constructor. The agent reads AndroidData commands in chunks of SensorManager.IMU_CHUNK_SIZE and
 * does no immediate processing. The agent is assigned before the constructor returns, so
 * initialization reports success for every constructed instance.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ImmediateProcessingStrategy;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;

import java.util.ArrayList;
import java.util.List;

public class AndroidInitializer implements SensorInitializer {

    private AbstractSensorAgent agent = null;

    public AndroidInitializer(SensorIO io) {
        SensorId sensorId = new SensorId(SensorType.ANDROID, "internal");
        Command cmd = new AndroidData();

        agent = new ContinuousAgent(io, sensorId, cmd, ImmediateProcessingStrategy.DO_NOTHING, SensorManager.IMU_CHUNK_SIZE);

        SensorManager.startSensorThread(agent);
    }

    @Override
    public AbstractSensorAgent getAgent() {
        return agent;
    }

    @Override
    public boolean initializationSuccessful() {
        return agent != null;
    }

    @Override
    public List<String> getAdditionalLines() {
        // No extra lines are reported; each call returns a new empty list.
        return new ArrayList<String>();
    }
}
