package at.ixdavan.bauinf.gui.touch;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.utils.Prefs;

import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Remote button pad over UDP on loopback: CADMS' InputDeviceProxyUDP sends the action's number
 * request, the pad's InputHandlerProxyUDP hands it to the pad, and the number pressed there comes
 * back to CADMS' input handler.
 */
public class InputProxyUDPTest {

    @Test
    public void numberRequestIsAnsweredFromThePad() throws Exception {
        DatagramSocket free1 = new DatagramSocket(0);
        DatagramSocket free2 = new DatagramSocket(0);
        Prefs.put("input_handler_ip", "127.0.0.1");
        Prefs.put("input_handler_port", free1.getLocalPort());
        Prefs.put("input_device_ip", "127.0.0.1");
        Prefs.put("input_device_port", free2.getLocalPort());
        free1.close();
        free2.close();

        final BlockingQueue<InputRequest> padGot = new ArrayBlockingQueue<InputRequest>(1);
        // the pad: shows the requested panel, and the user presses 3 there
        new InputHandlerProxyUDP(new UserInputDevice() {
            public void getInput(UserInputHandler h, InputRequest r) {
                padGot.add(r);
                h.processNumber(3);
            }
        });
        final BlockingQueue<Integer> cadmsGot = new ArrayBlockingQueue<Integer>(1);
        InputDeviceProxyUDP device = new InputDeviceProxyUDP();
        device.getInput(new UserInputHandler() {
            public void processNumber(int typedNumber) {
                cadmsGot.add(typedNumber);
            }
        }, new NumberRequest(1, 4, InputRequest.QUADRANTS_PANEL_POSITION));

        InputRequest request = padGot.poll(5, TimeUnit.SECONDS);
        assertEquals(new NumberRequest(1, 4, InputRequest.QUADRANTS_PANEL_POSITION), request);
        assertEquals(InputRequest.QUADRANTS_PANEL_POSITION, request.getInputMode());
        assertEquals(Integer.valueOf(3), cadmsGot.poll(5, TimeUnit.SECONDS));
        device.shutdown();
    }
}
