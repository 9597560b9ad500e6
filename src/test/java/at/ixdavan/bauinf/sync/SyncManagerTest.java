/*
 * Each test builds a fresh PositionModel, registers it in CompCtrl and gives a SyncManager a fake
 * UpdateDistributor. The fake only records update IDs: one list for broadcasts and one for sends
 * to a single peer. Updates then go in through recvUpdate, newConnectionAvailable or the model
 * itself. The tests compare the recorded IDs and the model's contents with what should have been
 * forwarded, stored or dropped.
 */
package at.ixdavan.bauinf.sync;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.comm.UpdateDistributor;
import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that keep updates from circling between instances.
 */
public class SyncManagerTest {

    /**
     * JUnit 4 makes a new instance for each test, so both lists start empty in every test and hold
     * IDs in the order they were handed over.
     */
    private final List<Long> broadcast = new ArrayList<Long>();
    private final List<Long> sentToNewPeer = new ArrayList<Long>();
    private PositionModel model;
    private SyncManager sync;

    /**
     * Equal time and device give equal IDs from IdUtil.createId, so a second call fakes an echo
     * with a new object; t fills two fields, and the track test reads it back as x.
     */
    private static PositionUpdate position(int deviceId, double t) {
        return new PositionUpdate(IdUtil.createId(t, deviceId), new TimestampedPosition(t, t, 0, 0));
    }

    @Before
    public void setUp() {
        model = new PositionModel();
        CompCtrl.setPositionModel(model);
        sync = new SyncManager();
        sync.setUpdateDistributor(new UpdateDistributor() {
            public void distributeUpdate(DataUpdate du) {
                broadcast.add(du.getId());
            }

            public boolean send(DataUpdate data, String ip) {
                sentToNewPeer.add(data.getId());
                // Every send is reported as successful.
                return true;
            }
        });
    }

    @Test
    public void updatesAreForwardedOnceAndNeverEchoed() {
        PositionUpdate local = position(IdUtil.DEVICE_ID, 1.0);
        PositionUpdate remote = position(IdUtil.DEVICE_ID + 1, 2.0);
        model.addPosition(local);
        sync.recvUpdate(remote);
        // the same updates coming back from neighbors
        sync.recvUpdate(remote);
        sync.recvUpdate(position(IdUtil.DEVICE_ID, 1.0));

        // Only the first arrival of each ID is broadcast: the local one via the model, the remote
        // one via recvUpdate; both echoes are dropped.
        assertEquals(Arrays.asList(local.getId(), remote.getId()), broadcast);
        assertEquals(2, model.getDeviceIDs().size());
        assertEquals(1, model.getNumOfPositions(IdUtil.DEVICE_ID + 1));
    }

    @Test
    public void newPeerGetsHistoryWhichIsNotForwardedWhenItReturns() {
        PositionUpdate remote = position(IdUtil.DEVICE_ID + 2, 3.0);
        sync.recvUpdate(remote);
        // a local position from before a restart, received from a neighbor
        PositionUpdate ownOld = position(IdUtil.DEVICE_ID, 0.5);
        sync.recvUpdate(ownOld);
        // An update carrying the own device ID that comes from a neighbour is stored, not dropped
        // as an echo.
        assertEquals(1, model.getNumOfPositions(IdUtil.DEVICE_ID));

        sync.newConnectionAvailable("127.0.0.2");
        // The new peer gets the whole history, in this order rather than the order of arrival.
        assertEquals(Arrays.asList(ownOld.getId(), remote.getId()), sentToNewPeer);

        broadcast.clear();
        sync.recvUpdate(position(IdUtil.DEVICE_ID + 3, 4.0));
        sync.recvUpdate(remote);
        // Of the two received, only the unknown update is broadcast; remote, which the peer
        // already got, is not.
        assertEquals(Arrays.asList(IdUtil.createId(4.0, IdUtil.DEVICE_ID + 3)), broadcast);
    }

    @Test
    public void updateSentTwiceStaysKnownUntilItsLastSendingDropsOut() {
        PositionUpdate remote = position(IdUtil.DEVICE_ID + 1, 1.0);
        sync.recvUpdate(remote);
        sync.newConnectionAvailable("127.0.0.2");
        // pushes out only the first of the two remembered sendings of remote
        for (int i = 1; i < SyncManager.LAST_KNOWN_SENT_PACKETS; i++) {
            sync.recvUpdate(position(IdUtil.DEVICE_ID + 2, 1.0 + i));
        }

        broadcast.clear();
        sync.recvUpdate(remote);
        // While one remembered sending is left, remote is neither broadcast nor stored again.
        assertEquals(0, broadcast.size());
        assertEquals(1, model.getNumOfPositions(IdUtil.DEVICE_ID + 1));
    }

    @Test
    public void remotePositionsBecomeOneTrackPerDevice() {
        TrackRepository repository = new TrackRepository();
        // as Actions > Start Network registers it
        model.addListener(new RemotePositionTracks(repository));
        model.addPosition(position(IdUtil.DEVICE_ID, 1.0));
        sync.recvUpdate(position(IdUtil.DEVICE_ID + 1, 2.0));
        sync.recvUpdate(position(IdUtil.DEVICE_ID + 1, 3.0));

        // The own device's position makes no track; the two remote positions share one track.
        assertEquals(1, repository.getTracks().size());
        PositionTrack track = repository.getTracks().get(0);
        assertEquals(IdUtil.DEVICE_ID + 1, track.getDeviceId());
        assertEquals(2, track.getPositions().size());
        assertEquals(3.0, track.getPositions().get(1).x, 0);
    }
}
