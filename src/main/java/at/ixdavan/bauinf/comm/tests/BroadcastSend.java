package at.ixdavan.bauinf.comm.tests;

import at.ixdavan.bauinf.comm.NeighborDiscovery;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.PropertyConfigurator;

/**
 * sends a broadcast message over the eth0 port to trigger the neighbor discovery on all neighbors
 * 
 *
 */
public class BroadcastSend {

    /**
     * 
     * @param args
     *            no arguments
     * @throws Exception
     *             all exceptions are thrown. nothing is handled here
     */
    public static void main(final String[] args) throws Exception {

        PropertyConfigurator
                .configure(ConfigReader.getProperties(Prefs.getLoggingConfigFile()));

        DatagramSocket socket = new DatagramSocket();
        // Broadcast addresses need SO_BROADCAST enabled on the socket; without it the send is
        // usually refused.
        socket.setBroadcast(true);
        InetAddress address = InetAddress.getByName(NeighborDiscovery
                .getBroadcastAddr("eth0"));
        InetSocketAddress sAddr = new InetSocketAddress(address,
                NeighborDiscovery.BROADCAST_PORT);
        // The payload is a single zero byte and carries no data; per the class purpose, it only
        // needs to reach BROADCAST_PORT.
        DatagramPacket packet = new DatagramPacket(new byte[1], 1, sAddr);
        socket.send(packet);

    }

}
