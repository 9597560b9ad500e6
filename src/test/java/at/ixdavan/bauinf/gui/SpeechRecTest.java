/*
 * Runs SpeechRec end to end, with audio from the wav file named in the preferences, the example
 * plan loaded and the quadrant repositioning action running. GuiCtrl is subclassed so that every
 * number it is given is also put on a queue. The test waits up to 30 s for a 3 and then checks
 * that a current position has been set; the whole test may take at most 60 s.
 */
package at.ixdavan.bauinf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Actions > Speech recognition: sphinx4 with cadms_digits_new.config.xml hears "three" from the
 * microphone stand-in (examples/speech/three.wav, made with espeak-ng) and the number answers the
 * running repositioning action, which sets the position.
 */
public class SpeechRecTest {

    @Test(timeout = 60000)
    public void spokenNumberAnswersTheRepositioningAction() throws Exception {
        Prefs.put("microphone_stand_in_file", "examples/speech/three.wav");
        Line2DFactory.setPrototype(new Line2DAWT());
        PolygonFactory.setPrototype(new Path2DPoly());
        new Backend().init();
        CompCtrl.getBackend().load(new File("examples/plans/cadms-example.xml"));

        // add throws if more than 8 numbers pile up unread.
        final BlockingQueue<Integer> heard = new ArrayBlockingQueue<Integer>(8);
        GuiComponentController gcc = new GuiComponentController();
        LayeredView view = new LayeredView(null, false);
        gcc.setView(view);
        GuiCtrl guiCtrl = new GuiCtrl(gcc, view, CompCtrl.getTrackRepository()) {
            @Override
            public void processNumber(int typedNumber) {
                // super runs first, so the action has set the position before the test can see the
                // number.
                super.processNumber(typedNumber);
                heard.add(typedNumber);
            }
        };
        gcc.setGuiCtrl(guiCtrl);
        // Reposition > With Quadrants; the unsized view makes every quadrant small enough that
        // the first number sets the position
        guiCtrl.setPositionWithQuadrants();
        // No position exists before anything is heard, so the later non-null check shows the
        // number had an effect.
        assertNull(CompCtrl.getPositionCtrl().getCurrentLocalPosition());

        SpeechRec speechRec = new SpeechRec(gcc);
        Thread thread = new Thread(speechRec, "Speech Recognition Thread");
        // A daemon thread, so a recogniser still running does not keep the JVM alive after the
        // test.
        thread.setDaemon(true);
        thread.start();
        speechRec.startRecognize();

        // poll returns null after 30 s without a number, which fails this comparison.
        assertEquals(Integer.valueOf(3), heard.poll(30, TimeUnit.SECONDS));
        speechRec.stopRecognize();
        assertNotNull(CompCtrl.getPositionCtrl().getCurrentLocalPosition());
    }
}
