package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * A linear chain of PipeElements. Each adjacent source/sink pair is joined by a Pipe that
 * subscribes to the source. Transformation-change events raised by one element are delivered to
 * the listeners after it, in pipeline order.
 */
public class ProcessingPipeline {
    private static final Logger log = Logger.getLogger(ProcessingPipeline.class);

    private ArrayList<PipeElement> pipeline = new ArrayList<>();
    private ArrayList<Pipe> pipes = new ArrayList<>();
    
    //events processed during the transmission of a position
    private ArrayList<PipelineEvent> eventQueue = new ArrayList<>();
    
    /**
     * The lock is reentrant, so a nested call from the same thread succeeds. processQueue uses its
     * hold count to tell the outermost call from nested ones.
     */
    private final ReentrantLock eventQueueProcessingLock = new ReentrantLock(true);

    
    /**
     * Processes a {@link PipelineEvent.HeadingChangedEvent} for the given angle that
     * is forwarded to all instances after the given source implementing the {@link TransformationChangeListener} interface.
     * <p>
     * Note that, if a {@link PipeElement} in the pipeline where a {@link TransformationChangeListener#headingChanged(PositionProducer, double, double)}
     * event is triggered does itself trigger a {@code headingChanged(..)} event the event is just freshly appended to the current
     * queue.
     * This behaviour is necessary because the event triggered by the {@link PipeElement} relies on the transformation triggered by its predecessor
     * in the pipeline <em>and</em> the position is already transmitted by its predecessor as it if it 
     * where transformed in the new way.
     * @param src the element in the pipeline that triggered the event
     * @param oldAngle the old heading-angle
     * @param newAngle the new heading-angle that replaces the old one.
     */
    public synchronized void headingChanged(TransformationChanger src, double oldAngle, double newAngle) {
        // A listener that reacts by calling this again on the same thread re-enters the monitor.
        // Its event is queued and handled by the outer processQueue loop after the current event.
        eventQueue.add(new PipelineEvent.HeadingChangedEvent(src, oldAngle, newAngle));
        processQueue();
    }
    
    /**
     * Processes a {@link TransformationChangeListener#translationChanged(PositionProducer, Vector3D, Vector3D)} event  
     * for the given translation that is forwarded to all instances after the given source implementing the {@link TransformationChangeListener} interface.
     * <p>
     * This method behaves equivalently to {@link #headingChanged(TransformationChanger, double, double)} regarding concurrent events.
     * @param src the element in the pipeline that triggered the event
     * @param oldTranslation the old translation
     * @param newTranslation the new translation
     */
    public synchronized void translationChanged(TransformationChanger src, Vector3D oldTranslation, Vector3D newTranslation) {
        eventQueue.add(new PipelineEvent.TranslationChangedEvent(src, oldTranslation, newTranslation));
        processQueue();
    }
    
    /**
     * Disconnects all elements of the pipeline starting with the first element and ending with the last 
     * and resets all defined elements of the pipeline.
     */
    public synchronized void discard() {
        // Only unsubscribes the pipes. The elements themselves are not stopped; stopAll does that.
        for (Pipe pipe : pipes) pipe.SOURCE.removePositionConsumer(pipe);
        pipes.clear();
        pipeline.clear();
        eventQueue.clear();
    }

    /**
     * Stops all sources that are currently connected to the pipeline.
     * @see PipeSource#stop()
     */
    public synchronized void stopAll() {
        // Sources are stopped but stay connected.
        for (PipeElement pipeElement : pipeline) if (isSource(pipeElement)) ((PipeSource)pipeElement).stop();
    }

    /**
     * Adds the given {@link PipeElement} to the end of the pipeline if adding 
     * the element <em>does not</em> make the pipeline invalid.
     * <p>
     * This method succeeds only if {@link #isAddPossible(PipeElement)} returns {@code true} for the given element.
     * @param elementToAdd the element to be added
     * @throws IllegalStateException if {@link #isAddPossible(PipeElement)} is not {@code true} for the element.
     */
    public synchronized void add(final PipeElement elementToAdd) {
        // An empty pipeline accepts any element as its first one, even one that is not a PipeSink.
        if (checkAdd(elementToAdd) != null) throw new IllegalStateException(checkAdd(elementToAdd));
        // The pipeline is handed over before wiring, so the element can raise events as soon as
        // positions reach it.
        if (elementToAdd instanceof TransformationChanger) ((TransformationChanger) elementToAdd).setProcessingPipeline(this);
        if (!pipeline.isEmpty()) {
            // The cast holds because checkAdd required the last element to be a PipeSource. The
            // Pipe subscribes immediately, but its update blocks on this monitor until add
            // returns.
            PipeSource previousElement = (PipeSource)pipeline.get(pipeline.size()-1);
            Pipe pipe = new Pipe(previousElement, (PipeSink)elementToAdd);
            pipes.add(pipe);
        }
        pipeline.add(elementToAdd);
    }

    /**
     * Checks if the given element could be added to the pipeline.
     * <p>
     * Adding is possible if the pipeline is empty, or if its last element is a {@link PipeSource} and the given element is a {@link PipeSink}.
     * @param elementToAdd the element to be added
     * @return {@code true} if the element can be added according to the rules defined  {@link #add(PipeElement)}.
     */
    public synchronized boolean isAddPossible(PipeElement elementToAdd) {
        return checkAdd(elementToAdd) == null;
    }

    /**
     * Checks if the given pipe element could be added to the pipeline.
     * <p>
     * Adding is possible if the pipeline is empty, or if its last element is a {@link PipeSource} and the given element is a {@link PipeSink}.
     * @param elementToAdd the element to be added
     * @return {@code null} if the element can be added according to the rules defined  {@link #add(PipeElement)} or an error 
     * message describing why the element could not be added to the current pipeline.
     */
    private String checkAdd(final PipeElement elementToAdd) {
        String addDisallowedReason = null;
        if (!pipeline.isEmpty()) {
            PipeElement previousElement = pipeline.get(pipeline.size()-1);
            if (!isSource(previousElement)) addDisallowedReason = "The last element in the pipe is not a PipeSource, no further elements can be added";
            else if (!isSink(elementToAdd)) addDisallowedReason = "The given element is not the beginnig of the pipe and therefore must implement PipeSink";
        }
        return addDisallowedReason;
    }
    
    /**
     * Processes the queue of events that were triggered by pipe elements that implement
     * the {@link TransformationChanger} interface.
     * <p>
     * IMPORTANT NOTE: This method does <b>not</b> synchronize on the instance of {@link ProcessingPipeline}
     */
    private void processQueue() {
        // If tryLock fails, the event stays queued and is handled by the next call that gets the
        // lock.
        if (eventQueueProcessingLock.tryLock()) try {
            // nested calls from the same thread only append to the queue, the outermost call processes it
            if (eventQueueProcessingLock.getHoldCount() == 1) {
                while (!eventQueue.isEmpty()) {
                    // FIFO order. Events queued during processing are handled after the current
                    // one.
                    PipelineEvent processingElement = eventQueue.remove(0);
                    //producer need at least one predecessor(=src)
                    int srcIndex = pipeline.indexOf(processingElement.getSource());
                    // An event whose source is not in the pipeline is removed without informing
                    // anyone. The source itself is never informed, only its successors.
                    if (srcIndex >= 0) {
                        //get all successors of the source
                        for (int i = srcIndex+1; i < pipeline.size(); i++) {
                            PipeElement tmpProducer = pipeline.get(i);
                            if (tmpProducer instanceof TransformationChangeListener) {
                                processingElement.informProducer((TransformationChangeListener) tmpProducer);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the loop. Events still queued wait for the next event to trigger
            // processing.
            log.error("Exception occured while propagating heading or location change", e);
        } finally {
            eventQueueProcessingLock.unlock();
        }
    }
    
    private static boolean isSource(PipeElement e) {
        return e instanceof PipeSource;
    }
    
    private static boolean isSink(PipeElement e) {
        return e instanceof PipeSink;
    }
    
    /**
     * Forwards each position under the pipeline's monitor, so position delivery and event handling
     * never interleave.
     */
    private class Pipe implements PositionConsumer {
        public final PipeSource SOURCE;
        public final PipeSink SINK;

        public Pipe(PipeSource source, PipeSink sink) {
            SOURCE = source;
            SINK = sink;
            SOURCE.addPositionConsumer(this);
        }

        @Override
        public void update(PositionProvider src, TimestampedPosition p) {
            synchronized (ProcessingPipeline.this) {
                // A position must not be forwarded from inside event processing on the same
                // thread.
                assert !eventQueueProcessingLock.isHeldByCurrentThread();
                SINK.update(src, p);
            }
        }
    }
}
