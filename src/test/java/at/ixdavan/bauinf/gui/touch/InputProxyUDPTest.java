/*
 * Tests the UDP proxies between the application and a remote button pad, all on 127.0.0.1. Before
 * any test two free ports are found and stored in the preferences as handler port and device port.
 * In the first test a NumberRequest is sent through InputDeviceProxyUDP, and a pad built on
 * InputHandlerProxyUDP answers with 3. The second checks that the message reader accepts an
 * Integer and rejects other classes. The third checks that InputDeviceProxy, finding its port held
 * by a TCP server, logs between one and three errors within 1.5 s.
 */
package at.ixdavan.bauinf.gui.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.InvalidClassException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote button pad over UDP on loopback: CADMS' InputDeviceProxyUDP sends the action's number
 * request, the pad's InputHandlerProxyUDP hands it to the pad, and the number pressed there comes
 * back to CADMS' input handler.
 */
public class InputProxyUDPTest {

    @BeforeClass
    public static void padPorts() throws Exception {
        // Port 0 lets the system choose a free port. The sockets are closed again so the proxies
        // can bind those ports, which stay free unless something else takes them in between.
        DatagramSocket free1 = new DatagramSocket(0);
        DatagramSocket free2 = new DatagramSocket(0);
        Prefs.put("input_handler_ip", "127.0.0.1");
        int handlerPort = free1.getLocalPort();
        Prefs.put("input_handler_port", handlerPort);
        Prefs.put("input_device_ip", "127.0.0.1");
        Prefs.put("input_device_port", free2.getLocalPort());
        free1.close();
        free2.close();
        // the proxies take their addresses once, when first used
        assertEquals(handlerPort, ((InetSocketAddress) InputDeviceProxyUDP.INPUT_HANDLER_ADDR).getPort());
    }

    @Test
    public void numberRequestIsAnsweredFromThePad() throws Exception {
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
        // getInput sends the request. The pad's answer comes back on another thread to the handler
        // passed here, hence the queue.
        device.getInput(new UserInputHandler() {
            public void processNumber(int typedNumber) {
                cadmsGot.add(typedNumber);
            }
        }, new NumberRequest(1, 4, InputRequest.QUADRANTS_PANEL_POSITION));

        InputRequest request = padGot.poll(5, TimeUnit.SECONDS);
        // A new NumberRequest is compared with the received one, so equality depends on the
        // request's values, not on identity.
        assertEquals(new NumberRequest(1, 4, InputRequest.QUADRANTS_PANEL_POSITION), request);
        assertEquals(InputRequest.QUADRANTS_PANEL_POSITION, request.getInputMode());
        assertEquals(Integer.valueOf(3), cadmsGot.poll(5, TimeUnit.SECONDS));
        device.shutdown();
    }

    @Test
    public void onlyNumbersAndRequestsAreReadFromThePadsMessages() throws Exception {
        byte[] number = InputDeviceProxyUDP.serialize(Integer.valueOf(3));
        // deserialize takes a byte count, so a receive buffer longer than the message can be
        // passed.
        assertEquals(3, InputDeviceProxyUDP.deserialize(number, number.length));
        byte[] other = InputDeviceProxyUDP.serialize(new Date());
        try {
            // The Date serializes without trouble, but reading it back must throw
            // InvalidClassException.
            InputDeviceProxyUDP.deserialize(other, other.length);
            fail("a message of another class was read");
        } catch (InvalidClassException e) {
            // rejected before the object is made
        }
    }

    @Test
    public void aServerPortInUseIsTriedAgainAfterAPause() throws Exception {
        // A one-element array, so the anonymous appender can change the count.
        final int[] errors = new int[1];
        Logger log = Logger.getLogger(InputDeviceProxy.class);
        AppenderSkeleton count = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                // Only events at ERROR or above are counted.
                if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                    errors[0]++;
                }
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        log.addAppender(count);
        // The port preference is saved and restored in finally, so later tests see the handler
        // port chosen before any test.
        String port = Prefs.get("input_handler_port", "");
        // The TCP server holds the port, so the proxy's server cannot bind it. At least one error
        // shows the proxy saw the port taken, and at most three within 1.5 s shows it pauses
        // between attempts.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Prefs.put("input_handler_port", taken.getLocalPort());
            InputDeviceProxy device = new InputDeviceProxy();
            Thread.sleep(1500);
            device.shutdown();
        } finally {
            log.removeAppender(count);
            Prefs.put("input_handler_port", port);
        }
        assertTrue("errors: " + errors[0], errors[0] >= 1 && errors[0] <= 3);
    }
}
