/*
 * Replays the example sample files through the project's sensor and position pipeline and counts
 * the positions that come out. One SensorManager and one PositionProducerManager, the latter
 * registered on CompCtrl, serve all six files. A counting PositionConsumer is attached to each
 * producer that startTransformation returns, and all players run at once before the counts are
 * checked. A second test checks that constructing an XsensDataTransform registers an Integration
 * as CompCtrl's bim sensor interface.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.player.BlockingDataProviderProxy;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.xsens.XsensDataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Read Sensor Samples from File: the example sample files are replayed through the sensor's
 * transformation and integration and give positions (all at once, each takes about 16 s).
 */
public class SampleFilePlaybackTest {

	@Test
	public void everyExampleSampleFileGivesPositions() throws Exception {
		// The raw positions are not checked here, but a consumer must be present for them to go
		// to.
		CompCtrl.setRawPosConsumer(new RawPositionConsumer() {
			public void addPosition(RawPosition p) {
			}
		});
		// The identity mapping means no plan or origin is needed to turn local positions into
		// world positions.
		CompCtrl.getInstance().setMapping(LocalToWorldMapping.IDENTITY);
		PositionProducerManager producers = new PositionProducerManager();
		// Registering the manager on CompCtrl lets code that looks it up there reach the same
		// manager that starts the transformations here.
		CompCtrl.setPosProducerManager(producers);
		SensorManager sensors = new SensorManager();
		String[][] files = { { "microstrain-walk.txt", "MICROSTRAIN" }, { "xsens-walk.txt", "XSENS" },
				{ "android-walk.txt", "ANDROID" }, { "gt750gps-walk.txt", "GT750GPS" },
				{ "memsense-walk.txt", "MEMSENSE" }, { "multisensor-xsens-gps-walk.txt", "XSENS" } };
		Map<String, AtomicInteger> counts = new LinkedHashMap<String, AtomicInteger>();
		List<SamplePlayerInitializer> players = new ArrayList<SamplePlayerInitializer>();
		for (String[] file : files) {
			SamplePlayerInitializer init = sensors.initDataSamplesFile(new File("examples/samples", file[0]),
					SensorType.valueOf(file[1]));
			List<PositionProducer> started = producers.startTransformation(init.getProviders().toArray(new SensorDataProvider[0]));
			// The i-th started producer is taken to belong to the i-th provider, so each counter
			// key names the provider it counts for.
			for (int i = 0; i < started.size(); i++) {
				final AtomicInteger count = new AtomicInteger();
				counts.put(file[0] + " " + init.getProviders().get(i).getId(), count);
				started.get(i).addPositionConsumer(new PositionConsumer() {
					public void update(PositionProvider source, TimestampedPosition p) {
						count.incrementAndGet();
					}
				});
			}
			players.add(init);
		}
		// Seven keys from six files means a file with more than one provider adds one key per
		// provider, for example a file that has both Xsens and GPS data.
		assertEquals(7, counts.size());
		// the transformations take their channels from their own threads
		Thread.sleep(500);
		for (SamplePlayerInitializer init : players) {
			init.getPlayer().play();
		}
		Thread.sleep(1000);
		for (SamplePlayerInitializer init : players) {
			// Each player gets up to 150 × 200 ms = 30 s to finish; once one finishes, the next
			// check usually passes at once because they all play in parallel.
			for (int i = 0; i < 150 && !init.getPlayer().hasFinished(); i++) {
				Thread.sleep(200);
			}
		}
		Thread.sleep(500);
		// each walk has 12 steps (GPS: 16 fixes)
		for (Map.Entry<String, AtomicInteger> e : counts.entrySet()) {
			// At least 10 positions are required, so a producer may miss a couple of the 12 steps,
			// or several of the 16 fixes, and still pass.
			assertTrue(e.getKey() + ": " + e.getValue(), e.getValue().get() >= 10);
		}
	}

	@Test
	public void xsensTransformRegistersItsIntegrationForStairInformation() {
		// The interface is cleared first, so only the constructor below can set it.
		CompCtrl.setBimSensorIface(null);
		new XsensDataTransform(new BlockingDataProviderProxy(new SensorId(SensorType.XSENS, "file")), null);
		assertTrue(CompCtrl.getBimSensorIface() instanceof at.ixdavan.bauinf.sensor.xsens.Integration);
	}
}
