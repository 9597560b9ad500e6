/*
 * Sits between a position source and downstream consumers, passing positions through an
 * RfidCorrection. Until the correction reports ready, each incoming position is only kept as the
 * latest IMU position and nothing is forwarded. Once it is ready, each position is corrected, kept
 * and sent to all registered consumers. setCurrentPosition pairs an RFID position with the kept
 * IMU position to feed the correction.
 */
package at.ixdavan.bauinf.external;

import at.ixdavan.bauinf.plausibility.RfidCorrection;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionConsumerManager;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class IPSSystem implements PositionProvider, PositionConsumer {
    private PositionConsumerManager consumers = new PositionConsumerManager();
    private RfidCorrection rfidCorrection = new RfidCorrection();
    private TimestampedPosition currentImuPosition = null;
    private PositionProvider provider = null;

    public IPSSystem() {
    }

    /**
     * Registers itself with the provider at once, so updates can arrive as soon as this returns;
     * stopSystem undoes the registration.
     */
    public IPSSystem(PositionProvider provider) {
        this.provider = provider;
        provider.addPositionConsumer(this);
    }

    /**
     * Stops taking positions from the provider it was built on; one built without a provider has
     * none to stop.
     */
    public void stopSystem() {
        if (provider != null) {
            provider.removePositionConsumer(this);
        }
    }

    public void setCurrentPosition(TimestampedPosition currentRfidPosition) {
        // Only acts when an IMU position is pending, and then clears it, so each IMU position is
        // matched with at most one RFID position; RFID positions that arrive with none pending are
        // dropped.
        if (currentImuPosition != null) {
            rfidCorrection.currentRfidPosition(currentRfidPosition, currentImuPosition);
            currentImuPosition = null;
        }
    }

    public boolean isInitialized(){
        return this.rfidCorrection.isReady();
    }

    // region Management
    // ===============================================================================
    @Override
    public void addPositionConsumer(PositionConsumer consumer) {
        consumers.add(consumer);
    }

    @Override
    public void removePositionConsumer(PositionConsumer consumer) {
        consumers.remove(consumer);
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "IPSSystem";
    }
    // endregion

    // region PositionConsumer
    // ===============================================================================
    @Override
    public void update(PositionProvider src, TimestampedPosition position) {
        if (rfidCorrection.isReady()) {
            currentImuPosition = rfidCorrection.correctPosition(position);
            consumers.updateAll(this, currentImuPosition);
        } else {
            // Kept as a new TimestampedPosition built from the input; consumers get nothing until
            // the correction is ready.
            currentImuPosition = new TimestampedPosition(position);
        }
    }
    // endregion
}
