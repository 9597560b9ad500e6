/*
 * An Integration that never reports initialized calibration, ignores initCalibration, returns no
 * positions and a null Calibration. Under MemSenseWirelessIMUDataTransform it therefore yields
 * only empty position lists.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.RawPosition;

import java.util.ArrayList;

public class StrapDown extends Integration {

    @Override
    public int getNumOfSamplesNeeded() {
        return 0;
    }

    @Override
    public boolean calibrationInitialized() {
        return false;
    }

    @Override
    public void initCalibration(ArrayList<double[]> samples) {
        
    }

    @Override
    public ArrayList<RawPosition> positionFromAcceleration(ArrayList<double[]> accSamples) {
        return new ArrayList<RawPosition>();
    }
    
    @Override
    protected Calibration getCalibration() {
        // Never reached through the transform, because calibrationInitialized is always false.
        return null;
    }
    
}
