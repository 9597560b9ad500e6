/*
 * Turns number key presses into answers for a pending input request. getInput stores a handler and
 * request, viewerChanged binds keys 1 to 9 on a view, and each key press hands its number to the
 * handler once if the request accepts it.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class KeyboardDevice implements UserInputDevice {

    private static final Logger log = Logger.getLogger(KeyboardDevice.class);

    private UserInputHandler inputHandler = null;
    private InputRequest request = null;

    @Override
    public void getInput(UserInputHandler h, InputRequest r) {
        this.inputHandler = h;
        this.request = r;
    }

    public void viewerChanged(LayeredView viewer) {
        // currently only handling number input
        char[] keys = {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
        // The WHEN_IN_FOCUSED_WINDOW map fires while any component in the view's window has focus,
        // not only the view itself.
        InputMap inputMap = viewer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = viewer.getActionMap();
        for (int i = 0; i < keys.length; i++) {
            KeyStroke ks = KeyStroke.getKeyStroke(keys[i]);
            int keyAsInt = Integer.parseInt(""+keys[i]);
            Action numberAction = new NumberAction(keyAsInt);

            inputMap.put(ks, numberAction.toString());
            actionMap.put(numberAction.toString(), numberAction);
        }
        log.trace("key strokes successful registered to LayeredView");
    }

    private class NumberAction extends AbstractAction {
        private final int number;

        public NumberAction(int value) {
            number = value;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The request must be a NumberRequest, as it is cast without a check.
            if (inputHandler != null && request != null && ((NumberRequest) request).inputOk(number)) {
                UserInputHandler handlerToUse = inputHandler;
                // Handler and request are cleared before processNumber runs, so one request takes
                // one key press, and a new request set during processNumber survives.
                inputHandler = null;
                request = null;
                handlerToUse.processNumber(number);
            }
        }
    }
}
