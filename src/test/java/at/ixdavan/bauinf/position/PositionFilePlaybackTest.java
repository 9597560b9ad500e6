package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
		File f = tmp.newFile("positions.txt");
		// a line with three columns is skipped
		Files.write(f.toPath(), "0.0\t2.0\t2.0\t0.0\n0.1\t2.5\t2.0\n0.6\t3.0\t2.0\t0.0\n0.7\t3.5\t2.0\t0.0\n".getBytes());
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
		assertEquals(1, received.size());
		Thread.sleep(800);
		assertEquals(1, received.size());
		manager.continueFeedingData();
		Thread.sleep(900);
		assertEquals(3, received.size());
		assertEquals(3.5, received.get(2).x, 0);
		assertEquals(0.7, received.get(2).timestamp, 1e-9);
	}
}
