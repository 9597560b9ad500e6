/*
 * Plays timed data and checks when it arrives. The first test writes a tab-separated position file
 * to a temporary folder and lets a PositionProducerManager play it to the raw position consumer
 * registered on CompCtrl. It then pauses and continues the feed between fixed sleeps and checks
 * how many positions have arrived at each point. The second test builds a Player from two
 * TimedData entries, the first of whose consumers throws. It waits on a listener latch for the
 * finished callback before checking what reached the working consumer.
 */
package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerListener;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Read Positions from File and Pause Data From File.
 */
public class PositionFilePlaybackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void positionsArePlayedAtTheirTimesAndPauseHoldsThem() throws Exception {
		// Each line holds the time in seconds first, then x and y; the due times are 0.0, 0.1 (a
		// short line), 0.6 and 0.7.
		File f = tmp.newFile("positions.txt");
		// a line with three columns is skipped
		Files.write(f.toPath(), "0.0\t2.0\t2.0\t0.0\n0.1\t2.5\t2.0\n0.6\t3.0\t2.0\t0.0\n0.7\t3.5\t2.0\t0.0\n".getBytes());
		// The list is filled from the playback thread while the test thread reads it, so it is
		// synchronized.
		final List<RawPosition> received = Collections.synchronizedList(new ArrayList<RawPosition>());
		CompCtrl.setRawPosConsumer(new RawPositionConsumer() {
			public void addPosition(RawPosition p) {
				received.add(p);
			}
		});
		PositionProducerManager manager = new PositionProducerManager();

		manager.startPositionFromFile(f);
		Thread.sleep(300);
		manager.pauseFeedingData();
		// After 300 ms only the line at time 0.0 is due; the next full line is not due before 0.6
		// s.
		assertEquals(1, received.size());
		Thread.sleep(800);
		// While paused, 800 ms pass without the 0.6 line being delivered.
		assertEquals(1, received.size());
		manager.continueFeedingData();
		Thread.sleep(900);
		// Three positions are expected: the lines at 0.0, 0.6 and 0.7; the three-column line at
		// 0.1 never arrives.
		assertEquals(3, received.size());
		assertEquals(3.5, received.get(2).x, 0);
		// The timestamp is the file's 0.7, not the wall time stretched by the pause.
		assertEquals(0.7, received.get(2).timestamp, 1e-9);
	}

	@Test
	public void elementWhoseConsumerThrowsIsDroppedAndPlaybackGoesOn() throws Exception {
		final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		TimedDataConsumer failing = new TimedDataConsumer() {
			public void consume(Object c) {
				throw new IllegalStateException("broken consumer");
			}
		};
		TimedDataConsumer good = new TimedDataConsumer() {
			public void consume(Object c) {
				received.add(c);
			}
		};
		final CountDownLatch finished = new CountDownLatch(1);
		// The throwing element comes first, at time 0, and the good one at 10, so the good one
		// only plays if the player moves past the failure.
		Player player = new Player(Arrays.asList(new TimedData(0, "bad", failing), new TimedData(10, "good", good)));
		player.addListener(new PlayerListener() {
			public void started(Player p) {
			}
			public void paused(Player p) {
			}
			public void continued(Player p) {
			}
			public void finished(Player p) {
				finished.countDown();
			}
		});

		player.play();

		// await returns false if finished is not signalled within two seconds, and the assertion
		// below then reports that.
		boolean done = finished.await(2, TimeUnit.SECONDS);
		// without this a player retrying the bad element forever would go on spinning
		player.stop();
		assertTrue("playback did not finish", done);
		// Only the good element's payload arrives, once; the dropped element leaves no trace in
		// the list.
		assertEquals(Collections.singletonList("good"), received);
	}
}
