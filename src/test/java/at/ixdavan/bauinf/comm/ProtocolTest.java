/*
 * Checks how Protocol frames updates and how one Protocol instance decodes them.
 * Protocol.serialize writes a frame whose first int is its length, 48 for a position update, and
 * whose second int is the type, 1 for a position and 2 for a raw sample. readDataFromBuffer keeps
 * bytes between calls, so a frame cut across several reads comes out once its last byte arrives.
 * The second test checks that a frame of unknown type is skipped and that a length too small for a
 * frame discards everything buffered with it.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.xsens.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.sensor.xsens.data.Quaternion;
import at.ixdavan.bauinf.sensor.xsens.data.SampleCount;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.IdUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The TCP frame format shared by all instances: length, type, payload.
 */
public class ProtocolTest {

    /**
     * Builds a valid raw sample whose layout comes from a config of sample count, acc/gyro/mag and
     * quaternion. Every double is set to value and then the TIME slot is overwritten, so the
     * decoded array can be compared slot by slot.
     */
    static MTData rawSample(double time, double value) {
        DataConfig config = new DataConfig(Arrays.<Class<? extends DataElement>>asList(
                SampleCount.class, AccGyroMag.class, Quaternion.class));
        MTData cmd = new MTData(config);
        // The array length follows the config, so changing the element list changes the length of
        // the raw frame and moves the cut at byte 60 in the split test.
        cmd.data = new double[config.NUM_OF_DOUBLE_VALUES];
        Arrays.fill(cmd.data, value);
        cmd.data[config.TIME] = time;
        // Marked valid so that the decoder's handling of the validity flag can be checked after
        // the round trip.
        cmd.setValid(true);
        return cmd;
    }

    /**
     * The id is built from the timestamp and the device id, and the split test reads device 7 back
     * out of the decoded id.
     */
    static PositionUpdate position(int deviceId, double t, double x, double y) {
        return new PositionUpdate(IdUtil.createId(t, deviceId), new TimestampedPosition(t, x, y, 1.5));
    }

    /**
     * Returns a view of bytes from..to of the backing array, with position from and limit to. It
     * reads the array directly, so all needs no flip and all must be a heap buffer.
     */
    private static ByteBuffer part(ByteBuffer all, int from, int to) {
        return ByteBuffer.wrap(all.array(), from, to - from);
    }

    @Test
    public void framesSplitOverSeveralReadsAreDecoded() {
        PositionUpdate pos = position(7, 12.5, 3.25, -4.0);
        MTDataUpdate raw = new MTDataUpdate(rawSample(100.01, 0.5));

        ByteBuffer posFrame = Protocol.serialize(pos);
        // The length counts the whole frame, including the 4-byte length and 4-byte type fields,
        // just as the 12-byte unknown frame below declares 12.
        assertEquals(48, posFrame.getInt(0));
        assertEquals(1, posFrame.getInt(4));
        ByteBuffer rawFrame = Protocol.serialize(raw);
        assertEquals(2, rawFrame.getInt(4));

        ByteBuffer all = ByteBuffer.allocate(posFrame.remaining() + rawFrame.remaining());
        all.put(posFrame).put(rawFrame);
        // end is the total byte count of both frames and is taken before anything reads from all.
        int end = all.position();

        // cut inside the first length field and inside the second frame's payload
        Protocol proto = new Protocol();
        List<DataUpdate> out = new ArrayList<DataUpdate>();
        out.addAll(proto.readDataFromBuffer(part(all, 0, 3)));
        // Trace of the split: the first read holds 3 bytes, not even a whole length. The next
        // read, 3..60, completes the 48-byte position frame and brings 12 bytes of the raw frame,
        // so exactly one update is decoded so far.
        out.addAll(proto.readDataFromBuffer(part(all, 3, 60)));
        assertEquals(1, out.size());
        out.addAll(proto.readDataFromBuffer(part(all, 60, end)));
        assertEquals(2, out.size());

        PositionUpdate gotPos = (PositionUpdate) out.get(0);
        assertEquals(pos.getId(), gotPos.getId());
        assertEquals(7, IdUtil.extractDeviceId(gotPos.getId()));
        assertEquals(12.5, gotPos.getTimestamp(), 0);
        assertEquals(3.25, gotPos.getX(), 0);
        assertEquals(-4.0, gotPos.getY(), 0);

        MTDataUpdate gotRaw = (MTDataUpdate) out.get(1);
        assertEquals(raw.getId(), gotRaw.getId());
        assertTrue(gotRaw.getCommand().isValid());
        // A tolerance of zero requires every double to come through unchanged.
        assertArrayEquals(raw.getCommand().data, gotRaw.getCommand().data, 0);
    }

    @Test
    public void unknownTypeIsSkippedAndBadLengthDropsBufferedBytes() {
        PositionUpdate pos = position(3, 1.0, 1, 2);
        ByteBuffer unknown = ByteBuffer.allocate(12);
        // Length 12, type 99 and a 4-byte payload. The decoder must consume all 12 bytes to stay
        // aligned for the position frame that follows.
        unknown.putInt(12).putInt(99).putInt(0).flip();
        ByteBuffer bad = ByteBuffer.allocate(8);
        // A length of 3 is below the 8-byte header, so this cannot be a frame.
        bad.putInt(3).putInt(1).flip();

        Protocol proto = new Protocol();
        // The returned list is added to below, so it has to be a mutable list.
        List<DataUpdate> out = proto.readDataFromBuffer(unknown);
        out.addAll(proto.readDataFromBuffer(Protocol.serialize(pos)));
        assertEquals(1, out.size());
        assertEquals(pos.getId(), out.get(0).getId());

        // a frame after an implausible length is lost with it; the next read starts clean
        ByteBuffer badThenGood = ByteBuffer.allocate(8 + 48);
        // The valid position frame sits in the same read right behind the bad header. The 0 below
        // shows it is dropped too, and the 1 from the next read shows no bytes were left over.
        badThenGood.put(bad).put(Protocol.serialize(pos)).flip();
        assertEquals(0, proto.readDataFromBuffer(badThenGood).size());
        assertEquals(1, proto.readDataFromBuffer(Protocol.serialize(pos)).size());
    }
}
