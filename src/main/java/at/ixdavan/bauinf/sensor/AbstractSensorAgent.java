/*
 * Polls a sensor by executing the instance returned by the command's getInstance. Valid results
 * pass through the processing strategy and are optionally written to the sensor log file. They are
 * then buffered until chunkSize have been collected, and each full chunk goes out as one array to
 * every registered consumer channel. Subclasses call executeCommand from their run loop and check
 * continueRunning(). After stop, cleanUp sends the partial buffer, drops all channels, closes the
 * file and closes the sensor.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.SensorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public abstract class AbstractSensorAgent implements Runnable, SensorDataProvider {
    private static final Logger log = Logger.getLogger(AbstractSensorAgent.class);
    private SensorLogger file;
    private volatile boolean continueRunning;
    /**
     * Guarded by its own monitor; each consumer gets a separate queue, and every queue receives
     * the same chunk array.
     */
    private List<BlockingQueue<Command[]>> consumerChannels;
    /**
     * Only the first failed execution of a ContinuousAgent is left unlogged.
     */
    private boolean firstExecution = true;
    
    protected final SensorIO sensor;
    private final SensorId sensorId;
    private final Command cmd;
    private final ImmediateProcessingStrategy processStrategy;
    private final int chunkSize;
    private final ArrayList<Command> dataBuffer;

    public AbstractSensorAgent(SensorIO sensor, SensorId sensorId, Command cmd,
            ImmediateProcessingStrategy pStrategy, int chunkSize) {
        
        log.trace("enter AbstractSensorAgent");
        continueRunning = true;
        consumerChannels = new ArrayList<>();
        this.sensor = sensor;
        this.sensorId = sensorId;
        this.cmd = cmd;
        this.processStrategy = pStrategy;
        this.chunkSize = chunkSize;
        dataBuffer = new ArrayList<>(chunkSize);
        
        log.trace("leave AbstractSensorAgent");
    }
        
    public void setAndStartFileOutput(SensorLogger file) {
        this.file = file;
    }
 
    protected final boolean continueRunning() {
        return continueRunning;
    }
    
    @Override
    public BlockingQueue<Command[]> getConsumerChannel() {
        // LinkedBlockingQueue is unbounded here, so channel.add never fails for lack of space.
        BlockingQueue<Command[]> channel = new LinkedBlockingQueue<>();
        synchronized (consumerChannels) {
            consumerChannels.add(channel);
            return channel;
        }
    }
    
    @Override
    public SensorId getId() {
        return sensorId;
    }
    
    protected void executeCommand() {
        if (cmd != null) {
            Command tmpCmd = cmd.getInstance();
            sensor.execute(tmpCmd);
            // firstProcessing may return a command that is no longer valid, which is why validity
            // is tested again before buffering.
            if (tmpCmd.isValid()) tmpCmd = processStrategy.firstProcessing(tmpCmd);
            else if (!firstExecution || !(this instanceof ContinuousAgent))
                // keep silence if first execution fails and the agent is a ContinuousAgent
                // -> will be tried again
                log.error("command not executed successfully => discard it");
            firstExecution = false;
            if (tmpCmd.isValid()) {
                if (file != null) {
                    String cmdString = processStrategy.createSampleFileString(tmpCmd);
                    file.write(sensorId, cmdString);
                }
                dataBuffer.add(tmpCmd);
                // With chunkSize 5, the fifth valid command sends a five-element array and leaves
                // the buffer empty; with chunkSize 1 or less every valid command is sent at once.
                if (dataBuffer.size() >= chunkSize)
                    forwardDataAndClearBuffer(dataBuffer);
                log.trace("read data from sensor");
            } else
                log.debug("command discarded by firstProcessing(..)");
        }
    }
    
    private void forwardDataAndClearBuffer(List<Command> dataBuffer) {
        // The array is built before the buffer is cleared, so consumers keep their own array while
        // the buffer is reused.
        Command[] toDistribute = dataBuffer.toArray(new Command[dataBuffer.size()]);
        dataBuffer.clear();
        synchronized (consumerChannels) {
            for (BlockingQueue<Command[]> channel : consumerChannels) {
                channel.add(toDistribute);
            }
        }
    }
    
    public Command getCommand() {
        return cmd;
    }

    @Override
    public void stop() {
        continueRunning = false;
    }
    
    @Override
    public synchronized void release(BlockingQueue<Command[]> channel) {
        synchronized (consumerChannels) {
            consumerChannels.remove(channel);
        }
    }
    
    protected void cleanUp() {
        // Requires stop to have been called first; the remaining buffer is sent even when it is
        // empty, in which case each channel receives a zero-length array.
        assert !continueRunning;
        forwardDataAndClearBuffer(dataBuffer);
        synchronized (consumerChannels) {
            consumerChannels.clear();
        }
        // Only this sensor's output is closed in the shared logger.
        if (file != null) {
            file.closeFor(sensorId);
        }
        sensor.close();
    }
    
    @Override
    protected void finalize() {
        cleanUp();
    }
}
