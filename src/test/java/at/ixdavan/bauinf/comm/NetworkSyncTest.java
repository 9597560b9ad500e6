/*
 * Runs one node for the whole class and drives it through Peer sockets. startNode finds a free
 * port through a throwaway ServerSocket and stores it with a master address in Prefs. It then
 * creates a position model, a file sync manager writing into a temporary directory, and a
 * NetworkManager that is also the sync manager's update distributor. The overridden
 * newConnectionAvailable records each connecting address in connections, which Peer polls to know
 * it is registered. The tests check positions in both directions, raw samples written to the
 * remote file, raw data forwarded to peers, and that hellos from the node's own addresses open
 * nothing. Node state is static and shared by all tests, so each Peer takes a fresh source
 * address.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sync.DataToNetworkCopier;
import at.ixdavan.bauinf.sync.XsensDataToFileSyncManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One node wired as PositionFromNetwork wires it (PositionModel, XsensDataToFileSyncManager,
 * NetworkManager in master mode), with peers that connect in over loopback as other instances
 * would. Each peer uses its own 127.0.0.x source address, as neighbors are keyed by address.
 */
public class NetworkSyncTest {

    /**
     * Addresses the node accepted as connections; synchronized because the manager's threads add
     * entries while test threads read them.
     */
    private static final List<String> connections = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Directory of the remote output file, deleted after all tests.
     */
    private static File outDir;
    private static NetworkManager netManager;
    /**
     * Last octet of the next Peer's address, raised once per Peer, so no two peers share an
     * address across tests.
     */
    private static int nextPeer = 10;

    @BeforeClass
    public static void startNode() throws IOException {
        // Port 0 yields a free port, which is closed again so the node can bind it later.
        ServerSocket probe = new ServerSocket(0);
        Prefs.put("network_port", probe.getLocalPort());
        probe.close();
        Prefs.put("network_master", "127.0.0.1");
        outDir = Files.createTempDirectory("remote_xsens").toFile();

        CompCtrl.setPositionModel(new PositionModel());
        // The anonymous subclass only records the address before the normal handling runs.
        XsensDataToFileSyncManager sync = new XsensDataToFileSyncManager(
                SensorManager.createOutputFile(outDir, "Remote_Xsens")) {
            @Override
            public void newConnectionAvailable(String ip) {
                connections.add(ip);
                super.newConnectionAvailable(ip);
            }
        };
        netManager = new NetworkManager(sync);
        // Sync manager and NetworkManager refer to each other, so the distributor is set once both
        // exist and before master mode starts.
        sync.setUpdateDistributor(netManager);
        netManager.useMasterNode();
    }

    @AfterClass
    public static void removeFiles() {
        // Files are deleted first because File.delete fails on a non-empty directory.
        for (File f : outDir.listFiles()) f.delete();
        outDir.delete();
    }

    @Test(timeout = 20000)
    public void positionsTravelBetweenNodeAndPeers() throws Exception {
        PositionModel model = CompCtrl.getPositionModel();
        // DEVICE_ID makes this a local position; the last two arguments come back as x and y, as
        // the getX and getY checks below read them.
        PositionUpdate early = ProtocolTest.position(IdUtil.DEVICE_ID, 10.0, 1, 1);
        model.addPosition(early);

        Peer peer = new Peer();
        // local positions known before the peer came are sent on connect, later ones at once
        assertEquals(1.0, ((PositionUpdate) peer.await(early.getId())).getX(), 0);
        PositionUpdate late = ProtocolTest.position(IdUtil.DEVICE_ID, 11.0, 2, 5);
        model.addPosition(late);
        assertEquals(5.0, ((PositionUpdate) peer.await(late.getId())).getY(), 0);

        // a position of another device becomes a remote position of this node ...
        int remoteDevice = IdUtil.DEVICE_ID + 1;
        PositionUpdate remote = ProtocolTest.position(remoteDevice, 12.0, 7, 8);
        peer.send(remote);
        // Polls every 20 ms for at most five seconds until the model lists the remote device; if
        // it never does, the next line fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (!model.getDeviceIDs().contains(remoteDevice) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The history entry must hold the x sent by the peer, 7.
        assertEquals(7.0, model.getPosHistory(remoteDevice, 1).get(0).x, 0);

        // ... and reaches a peer that connects later
        Peer other = new Peer();
        // The later peer never got this update from anyone directly, so receiving it shows the
        // node forwards stored remote positions on connect.
        assertEquals(8.0, ((PositionUpdate) other.await(remote.getId())).getY(), 0);
        peer.close();
        other.close();
    }

    @Test(timeout = 20000)
    public void rawDataFromPeerIsWrittenToRemoteXsensFile() throws Exception {
        Peer peer = new Peer();
        // Sample i has time 200 + i * 0.01 and value i, so time 200.02 carries value 2.
        int samples = 60;
        for (int i = 0; i < samples; i++) {
            peer.send(new MTDataUpdate(ProtocolTest.rawSample(200 + i * 0.01, i)));
        }
        // The only file in outDir is the one created in startNode.
        File file = outDir.listFiles()[0];
        assertTrue(file.getName().startsWith("Remote_Xsens_"));
        List<String> data = new ArrayList<String>();
        long deadline = System.currentTimeMillis() + 5000;
        // Rereads the whole file every 50 ms until 40 sample lines are present or five seconds
        // pass; clearing first stops counts from adding up across reads.
        while (data.size() < 40 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            data.clear();
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.startsWith("#A")) data.add(line);
            }
        }
        // The header line must mark the file as remote.
        assertTrue(Files.readAllLines(file.toPath()).get(0).contains("remote"));
        // the AsyncFileWriter writes blocks of 50 lines: the header and the first 49 samples
        assertEquals(49, data.size());
        // Row 2 is the third sample: time 200.02 minus the first time 200.00 gives 0.02 in column
        // 2, and its value 2 is in column 3.
        String[] cols = data.get(2).split("\t");
        // #A, time written, sample time relative to the first sample, then the raw values
        assertEquals(0.02, Double.parseDouble(cols[2]), 1e-6);
        assertEquals(2.0, Double.parseDouble(cols[3]), 0);
        peer.close();
    }

    @Test(timeout = 20000)
    public void xsensRawDataIsSentToNeighbors() throws Exception {
        Peer peer = new Peer();
        // Capacity 4; the copier takes chunks of commands from here as if a sensor had produced
        // them.
        final BlockingQueue<Command[]> channel = new ArrayBlockingQueue<Command[]>(4);
        // Only the consumer channel matters for the copier here; the id is null and stop and
        // release do nothing.
        SensorDataProvider xsens = new SensorDataProvider() {
            public SensorId getId() { return null; }
            public void stop() { }
            public BlockingQueue<Command[]> getConsumerChannel() { return channel; }
            public void release(BlockingQueue<Command[]> in) { }
        };
        // The copier takes chunks from the channel and hands them to netManager, which sends them
        // to connected peers.
        new DataToNetworkCopier(xsens, netManager).start(true);
        // One chunk with two samples; each must reach the peer as its own MTDataUpdate, found by
        // the id IdUtil.createId makes from its time.
        Command[] chunk = { ProtocolTest.rawSample(300.0, 4), ProtocolTest.rawSample(300.01, 5) };
        channel.put(chunk);

        // The second sample is awaited first; Peer keeps every update it has read, so the first
        // one is still found afterwards.
        MTDataUpdate second = (MTDataUpdate) peer.await(IdUtil.createId(300.01));
        assertEquals(5.0, second.getCommand().data[1], 0);
        assertNotNull(peer.await(IdUtil.createId(300.0)));
        peer.close();
    }

    @Test(timeout = 20000)
    public void helloFromOwnAddressOpensNoConnection() throws Exception {
        // The count is taken first, so connections from earlier tests don't matter.
        int before = connections.size();
        netManager.neighborHelloReceived(InetAddress.getByName("127.0.0.1"));
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                netManager.neighborHelloReceived(addr);
            }
        }
        netManager.useMasterNode();
        // Half a second for any wrong connection to register before the count is compared.
        Thread.sleep(500);
        assertEquals(before, connections.size());
    }

    /**
     * Another instance as seen from the node: a TCP connection from its own address, speaking the
     * frame format through Protocol.
     */
    private static class Peer {
        /**
         * Created unbound so the constructor can bind a chosen source address before connecting.
         */
        private final Socket socket = new Socket();
        private final Protocol proto = new Protocol();
        /**
         * Updates read but not yet matched; await searches here first, so the order of awaits does
         * not matter.
         */
        private final List<DataUpdate> received = new ArrayList<DataUpdate>();

        Peer() throws Exception {
            // The node keys neighbours by address, so every peer gets its own 127.0.0.x address.
            String address = "127.0.0." + (nextPeer++);
            socket.bind(new InetSocketAddress(address, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", NetworkManager.PORT));
            // A 100 ms read timeout lets await check its deadline between reads.
            socket.setSoTimeout(100);
            long deadline = System.currentTimeMillis() + 5000;
            // Waits at most five seconds until the node reports this address as a new connection.
            while (!connections.contains(address) && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue("peer registered", connections.contains(address));
        }

        void send(DataUpdate du) throws IOException {
            ByteBuffer frame = Protocol.serialize(du);
            // Writes only up to limit, since the backing array may be longer than the frame.
            socket.getOutputStream().write(frame.array(), 0, frame.limit());
        }

        DataUpdate await(long id) throws IOException {
            byte[] buf = new byte[4096];
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                for (DataUpdate du : received) {
                    if (du.getId() == id) return du;
                }
                try {
                    // A read returns up to 4096 bytes, whatever has arrived, and the peer's own
                    // Protocol instance decodes them into updates.
                    int n = socket.getInputStream().read(buf);
                    if (n > 0) received.addAll(proto.readDataFromBuffer(ByteBuffer.wrap(buf, 0, n)));
                } catch (SocketTimeoutException e) {
                    // keep waiting until the deadline
                }
            }
            // Fails the test with the id if the update did not arrive within five seconds.
            throw new AssertionError("update " + id + " not received");
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
