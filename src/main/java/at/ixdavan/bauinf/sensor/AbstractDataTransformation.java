/*
 * Runs on its own thread: it takes chunks of sensor commands from a channel obtained from the
 * sensor data provider, turns them into raw positions through the subclass, and hands each
 * position to the global raw-position consumer and then to the producer's track and consumers.
 * stop clears the run flag and interrupts a thread blocked in take. The loop then ends, releases
 * the channel and removes all consumers.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public abstract class AbstractDataTransformation extends AbstractPositionProducer implements Runnable {
    private static final Logger log = Logger.getLogger(AbstractDataTransformation.class);
    /**
     * Set when run starts, so stop can interrupt the thread blocked in take; it is null before run
     * starts and after run ends.
     */
    private volatile Thread runningThread;
    private volatile boolean continueRunning;
    private final SensorDataProvider dataProvider;

    public AbstractDataTransformation(SensorDataProvider provider) {
        continueRunning = true;
        dataProvider = provider;
    }
    
    @Override
    public void run() {
        runningThread = Thread.currentThread();
        BlockingQueue<Command[]> channel = dataProvider.getConsumerChannel();
        // Only the run flag ends the loop; any other exception is logged and the next chunk is
        // awaited.
        while (continueRunning) {
            try {
                Command[] data = channel.take();
                
                log.debug("transformation thread received data");
                List<RawPosition> positions = computePositionsFromSensorData(data);
                if (positions.size() > 0) {
                    forwardPositionsToConsumer(positions);
                }
            } catch (InterruptedException ie) {
                // An interrupt caused by stop arrives with the flag already false, so it passes
                // without a warning.
                if (continueRunning)
                    // do not log intended interrupt
                    log.warn("waiting for data should never be interrupted", ie);
            } catch (Exception e) {
                log.error("error while transforming data", e);
            }
        }
        
        // The channel is released before it is cleared, so the provider stops adding to it first.
        dataProvider.release(channel);
        channel.clear();
        getConsumerManager().removeAll();
        runningThread = null;
    }


    private void forwardPositionsToConsumer(List<RawPosition> positions) {
        // Even with no raw consumer, the positions still go on to updateTrackAndConsumers below.
        RawPositionConsumer consumer = CompCtrl.getRawPosConsumer();
        if (consumer != null) {
            Iterator<RawPosition> it = positions.iterator();
            while (it.hasNext())
                consumer.addPosition(it.next());
        } else {
            log.warn("No RawPositionConsumer available, discard positions.");
        }
        for (RawPosition p : positions) {
            updateTrackAndConsumers(p);
        }
    }
    
    /**
     * Each sample must hold at least four values; indexes 0 to 3 go to RawPosition in order, extra
     * values are ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    protected static final List<RawPosition> transformToPositions(List<double[]> posSamples) {
        List<RawPosition> positions = new ArrayList<>();
        for (double[] pos : posSamples)
            positions.add(new RawPosition(pos[0], pos[1], pos[2], pos[3]));
        return positions;
    }
    
    @Override
    public void stop() {
        // The flag is cleared before the interrupt so that the catch in run sees false and stays
        // silent.
        continueRunning = false;
        if (runningThread != null)
            runningThread.interrupt();
    }
    
    protected abstract List<RawPosition> computePositionsFromSensorData(Command[] data);
}
