/*
 * Implements RawPositionConsumer, but addPosition does nothing with the positions it receives.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;

public class PlausibilityMaximizer implements RawPositionConsumer {

    @Override
    public void addPosition(RawPosition p) {
    }
}
