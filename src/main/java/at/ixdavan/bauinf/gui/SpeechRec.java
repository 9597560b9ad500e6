/*
 * Turns microphone input into numbers for the GUI. The constructor loads a Sphinx4 configuration
 * and allocates its recognizer. run() starts recording and then loops, mapping each recognized
 * word from "one" to "seven" to 1 to 7 and handing it to the GUI controller's processNumber.
 * startRecognize and stopRecognize set a flag from other threads and notify this object's monitor,
 * which wakes run() when it is waiting because recognition is off or the microphone is not
 * recording. run() never returns after a successful start, so it needs a thread of its own.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.Prefs;

import edu.cmu.sphinx.frontend.util.Microphone;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertyException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Thread implementation for SpeechRecognition.
 * Starts Sphinx4 Microphone Recording and offers speech recognition instance.
 */
public class SpeechRec implements Runnable {

    private static final Logger log = Logger.getLogger(SpeechRec.class);
    /**
     * Exact-text lookup from a spoken word to its number; a word not in the map, such as "eight",
     * is only logged by processResult.
     */
    private final Map<String, Integer> CMD_TO_INT_MAP = new HashMap<String, Integer>();
    /**
     * Volatile so run() sees changes made by startRecognize and stopRecognize on other threads,
     * because it reads the flag outside the lock.
     */
    private volatile boolean doRecognize = false;
    private GuiComponentController guiCompCtrl;
    /** Sphinx4-Recognizer. */
    private Recognizer recognizer;
    /** Sphinx4-Microphone. */
    private Microphone microphone;

    public SpeechRec(final GuiComponentController guiCtrl) {
        guiCompCtrl = guiCtrl;

        CMD_TO_INT_MAP.put("one", 1);
        CMD_TO_INT_MAP.put("two", 2);
        CMD_TO_INT_MAP.put("three", 3);
        CMD_TO_INT_MAP.put("four", 4);
        CMD_TO_INT_MAP.put("five", 5);
        CMD_TO_INT_MAP.put("six", 6);
        CMD_TO_INT_MAP.put("seven", 7);

        // The configuration name comes from the preferences, with a default, and is resolved as a
        // class resource. The recognizer is allocated here so the first recognition does not have
        // to load it.
        try {
            /** Sphinx4-configuration file */
            URL url = SpeechRec.class.getResource(Prefs.get("sphinx4_configuration_file",
                    "cadms_digits_new.config.xml"));
            log.info("Loading Sphinx4...");
            ConfigurationManager cm = new ConfigurationManager(url);
            recognizer = (Recognizer) cm.lookup("recognizer");
            microphone = (Microphone) cm.lookup("microphone");
            recognizer.allocate();
        } catch (PropertyException e) {
            log.error("Problem configuring SpeechRec: " + e);
            e.printStackTrace();
        } catch (IllegalStateException e) {
            log.error("Problem with the state of SpeechRec: " + e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            log.error("Problem with SpeechRec: " + e);
            e.printStackTrace();
        } catch (RuntimeException e) {
            // sphinx4 5prealpha hands on a failed loading (IOException) as a RuntimeException
            log.error("Problem when loading SpeechRec: " + e);
            e.printStackTrace();
        }
    }

    public synchronized void startRecognize() {
        this.doRecognize = true;
        // A recognizer that is not in the READY state is allocated again before the waiting thread
        // is woken.
        if (this.recognizer.getState() != Recognizer.State.READY) {
            try {
                this.recognizer.allocate();
            } catch (PropertyException e) {
                log.error("Problem configuring SpeechRec: " + e);
                e.printStackTrace();
            } catch (RuntimeException e) {
                log.error("Problem when loading SpeechRec: " + e);
                e.printStackTrace();
            }
        }
        // Wakes run() if it is waiting on this monitor; calling notify is legal here because the
        // synchronized method holds the lock.
        this.notify();
        log.info("Recognition started.");
    }

    public synchronized void stopRecognize() {
        this.doRecognize = false;
        this.notify();
        log.info("Recognition stopped.");
    }

    private String doRecognize() {


        log.info("Start speaking.\n");
        log.info("Say: one to seven");

        String resultText;
        // Blocks until Sphinx4 finishes an utterance; null means nothing could be recognized.
        Result result = recognizer.recognize();
        if (result != null) {
            resultText = result.getBestFinalResultNoFiller();
            log.info("WordUnitPath: " + result.getBestToken().getWordUnitPath());
            // A result of "<unk>", ignoring case, is logged only by its word path and is not
            // processed, but its text is still returned.
            if (resultText.equalsIgnoreCase("<unk>") == false) {
                log.info("You said: " + resultText + "\n");
                processResult(resultText);
            }
        } else {
            log.warn("I can't hear what you said.\n");
            resultText = null;
        }

        return resultText;
    }

    /**
     * Pass the number matching the recognized word to the GUI controller.
     *
     * @param resultText
     *            the recognized text
     */
    private void processResult(final String resultText) {
        Integer num = this.CMD_TO_INT_MAP.get(resultText);
        if (num != null) {
            guiCompCtrl.getGuiCtrl().processNumber(num);
        } else {
            log.debug("unknown text: " + resultText);
        }
    }

    public void run() {
        // Without a recording microphone the loop could never recognize anything, so the
        // recognizer is released and the thread ends.
        if (microphone.startRecording() == false) {
            log.warn("Cannot start microphone, finish speech thread.");
            this.recognizer.deallocate();
            return;
        }

        while (true) {
            if (this.doRecognize == true && microphone.isRecording() == true) {
                log.debug("SpeechRec.doRecognize will be called NOW!");
                doRecognize();
            } else {
                try {
                    log.debug("SpeechRec-Thread: wait will be called NOW!");
                    synchronized (this) {
                        // The condition is checked again under the lock, so a notify sent between
                        // the outer check and this point is not lost; an interrupt is only logged,
                        // and the loop goes on.
                        if (this.doRecognize == false || microphone.isRecording() == false) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    log.error("interruption occured", e);
                }
            }
        }
    }
}
