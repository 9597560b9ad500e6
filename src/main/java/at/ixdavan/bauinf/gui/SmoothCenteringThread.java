package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.jre.Vector2DAWT;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

import org.apache.log4j.Logger;

/**
 * Center to a point using an animation.
 */
public class SmoothCenteringThread extends Thread {
    /** Thread is idling in that interval between two steps. */
    private static final int INTER_FRAME_TIME = 40;
    /** The time, the animation should show before the new center is reached. [s] */
    private static final double TIME_TO_CENTER = 1d;
    /**
     * Factor on the {@link #INTER_FRAME_TIME} that will give a trace warning that the animation is
     * delayed.
     */
    private static final double WARN_DELAYED_DRAWING_FACTOR = 1.3;

    /** Logger. */
    private static final Logger log = Logger.getLogger(SmoothCenteringThread.class);

    /** The AWT-Action containing the state of centering. */
    private CenterThreadAction configCenter = new CenterThreadAction();
    /** Number of remaining steps to animate the movements. */
    private int stepsToGo = 0;
    /** The location where the animation will end in. */
    private Point destLoc = new Point();

    /**
     * Assigned in the constructor before start(), so the running thread sees it.
     */
    private GuiComponentController guiCompCtrl;

    /**
     * Create a centering thread to center smoothly.
     *
     * @param gcc
     *            the component controller where {@link #centerTo(Point2D)} should be applied
     */
    public SmoothCenteringThread(final GuiComponentController gcc) {
        super("Smoth Centering Thread");
        guiCompCtrl = gcc;
        // Daemon, so the endless run loop does not keep the JVM alive; start() comes last so all
        // fields are set when run begins.
        setDaemon(true);
        start();
    }

    /**
     * Main loop, wait to be interrupted and then try translating to the new center. This might
     * sleep if need be.
     * @see java.lang.Thread#run()
     */
    public void run() {
        long lastStep = System.currentTimeMillis();
        long startStepping = System.currentTimeMillis();
        while (true) {
            log.trace("smoothing loop");

            try {
                // The checkbox is checked every frame, so unticking it halts an animation. It
                // resumes only after the next interrupt, e.g. from centerTo.
                if (stepsToGo > 0 && configCenter != null && configCenter.isCentering()) {
                    performCenteringStep();
                    long currentTime = System.currentTimeMillis();
                    // Frame interval minus the time since the previous step's timestamp; a
                    // negative value means the frame is late and no sleep happens.
                    long sleepTime = INTER_FRAME_TIME - (currentTime - lastStep);
                    lastStep = currentTime + Math.max(0, sleepTime);
                    if (sleepTime < 0) {
                        // Warns only when the frame took more than 40 × 1.3 = 52 ms, i.e. it is
                        // over 12 ms late.
                        if (-sleepTime + INTER_FRAME_TIME > INTER_FRAME_TIME
                                * WARN_DELAYED_DRAWING_FACTOR) {
                            log.trace("inter frame time too slow: Needed "
                                    + (INTER_FRAME_TIME + (-sleepTime))
                                    + "ms, inter frame time is set to: "
                                    + INTER_FRAME_TIME + "ms");
                        }
                    } else {
                        if (log.isTraceEnabled()) {
                            log.trace("sleep: " + sleepTime);
                        }
                        sleep(sleepTime);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("stepping took "
                                + (System.currentTimeMillis() - startStepping) + " ms");
                    }
                    // Idles until interrupted; Long.MAX_VALUE ms never runs out in practice, so an
                    // interrupt is the only wake-up.
                    sleep(Long.MAX_VALUE);
                }
            } catch (InterruptedException e) {
                // Resetting both timestamps keeps the first frame after a wake-up from counting as
                // late and times the new request from here.
                startStepping = System.currentTimeMillis();
                lastStep = System.currentTimeMillis();
            } catch (Exception e) {
                // Any other exception is logged and the loop goes on, so the thread never ends.
                log.error("caught exception, continue running", e);
            }
        }
    }

    /**
     * Stop the animation to the center point.
     */
    public void stopAnimation() {
        synchronized (destLoc) {
            // The run loop sees zero at its next check and goes idle.
            stepsToGo = 0;
        }
    }

    /**
     * whether the given centering smoothly is activated (like just by call) or not.
     *
     * @param c
     *            smooth centering?
     */
    public void setCentering(final boolean c) {
        configCenter.setCentering(c);
    }

    /**
     * If centering is activated (by user).
     *
     * @return centering activated
     */
    public boolean isCentering() {
        return configCenter.isCentering();
    }

    /**
     * Compute the new position to animate and center to.
     */
    private void performCenteringStep() {
        synchronized (destLoc) {
            if (stepsToGo <= 0) {
                return;
            }
            Vector2DAWT dawt = new Vector2DAWT(guiCompCtrl.getView().getViewportCenter());
            // Moves 1/stepsToGo of the remaining distance, so the last step lands on the target:
            // with 25 steps left, a 500 px gap gives a 20 px move.
            int cX = (int) (dawt.x + 1d / stepsToGo * (destLoc.x - dawt.x));
            int cY = (int) (dawt.y + 1d / stepsToGo * (destLoc.y - dawt.y));
            // The view may adjust the center. If the adjusted point equals the current center, no
            // progress is possible, and the animation ends early.
            Point checkedCenter = guiCompCtrl.getView().checkViewportCenter(cX, cY);
            if (checkedCenter.x != dawt.x || checkedCenter.y != dawt.y) {
                guiCompCtrl.getView().setViewportCenter(checkedCenter.x, checkedCenter.y);
                stepsToGo--;
                if (log.isTraceEnabled()) {
                    log.trace("still " + stepsToGo + " steps to the new location");
                }
            } else {
                stepsToGo = 0;
                log.trace("center reached");
            }
        }
    }

    /**
     * Move center to the new location <code>c</code>, the next possible step after 40ms.
     *
     * @param c
     *            the new location to center to
     */
    public void centerTo(final Point2D c) {
        synchronized (destLoc) {
            destLoc.setLocation((int) Math.round(c.getX()), (int) Math.round(c.getY()));
            // ceil(1000 × 1 s / 40 ms) = 25 steps.
            stepsToGo = (int) Math
                    .ceil(1000d * TIME_TO_CENTER / INTER_FRAME_TIME);
            log.debug(stepsToGo + " steps to the new location");
        }
        // Wakes the run loop from idling or cuts a frame's sleep short; the interrupt handler
        // resets the timing.
        interrupt();
    }

    /**
     * Get the action containing the state of centering.
     *
     * @param checkItem
     *            AWT-checkbox to use for the action.
     * @return Action containing the checkbox (see {@link AbstractAction})
     */
    public Action getAction(final JCheckBoxMenuItem checkItem) {
        // Replaces the default unattached checkbox, so isCentering follows this menu item's
        // selection.
        configCenter.setCheckBox(checkItem);
        return configCenter;
    }

    /**
     * Action to use as a Swing Action in the GUI to configure the state of centering.
     */
    public class CenterThreadAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /** The checkbox the action is attached to. */
        private JCheckBoxMenuItem item = new JCheckBoxMenuItem();

        public CenterThreadAction() {
        }

        public void setCheckBox(final JCheckBoxMenuItem checkItem) {
            this.item = checkItem;
        }

        public boolean isCentering() {
            return item.isSelected();
        }

        public void setCentering(final boolean center) {
            item.setSelected(center);
        }

        /**
         * Nothing to do; the checkbox itself holds the state.
         */
        public void actionPerformed(final ActionEvent e) {
        }
    }
}
