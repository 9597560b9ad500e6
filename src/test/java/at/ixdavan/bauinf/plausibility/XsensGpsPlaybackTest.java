package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.gui.UserInteractionCtrl;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.sensor.SamplePlayerInitializer;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Read Sensor Samples from File with examples/samples/xsens-gps-walk.txt (an Xsens with GPS, the
 * default Integration2Body), no Set Origin: each step is drawn on its GPS fix, mapped into the
 * example plan by local_to_global_file. The fixes go from (1, 1) in the hall 4 m east, 5 m north
 * and 3 m west, one a second, so a step can repeat a fix or skip one.
 */
public class XsensGpsPlaybackTest {

	@Test
	public void stepsAreDrawnOnTheirMappedFixes() throws Exception {
		UserInteractionCtrl uiCtrl = CompCtrl.getUiCtrl();
		String dataConfig = Prefs.get(DataConfig.DATA_CONFIG_KEY, "");
		Prefs.put(DataConfig.DATA_CONFIG_KEY, "SampleCount,AccGyroMag,Quaternion,GPS");
		try {
			Line2DFactory.setPrototype(new Line2DAWT());
			PolygonFactory.setPrototype(new Path2DPoly());
			Backend backend = new Backend();
			backend.init();
			CompCtrl.setUiCtrl(new UserInteractionCtrl() {
				public void roomChanged(XmlRoom oldRoom, XmlRoom newRoom) {
				}
				public void updateInaccuratePosition(TimestampedPosition p) {
				}
				public void resetCurrentPosition(TimestampedPosition p) {
				}
			});
			backend.load(new File("examples/plans/cadms-example.xml"));
			SamplePlayerInitializer init = CompCtrl.getSensorManager().initDataSamplesFile(
					new File("examples/samples/xsens-gps-walk.txt"), SensorType.XSENS);
			CompCtrl.getPosProducerManager().startTransformation(init.getProviders().toArray(new SensorDataProvider[0]));
			// the transformation takes its channel from its own thread
			Thread.sleep(500);
			init.getPlayer().play();
			Thread.sleep(1000);
			for (int i = 0; i < 100 && !init.getPlayer().hasFinished(); i++) {
				Thread.sleep(200);
			}
			Thread.sleep(500);
		} finally {
			Prefs.put(DataConfig.DATA_CONFIG_KEY, dataConfig);
			CompCtrl.setUiCtrl(uiCtrl);
		}
		double[] fixes = { 1, 1, 1, 1, 2, 1, 3, 1, 5, 1, 5, 1, 5, 1, 5, 2, 5, 4, 5, 5, 5, 6, 5, 6, 5, 6, 3, 6 };
		List<TimestampedPosition> drawn = CompCtrl.getPositionModel().getLocalPosHistory(100);
		assertEquals(fixes.length / 2, drawn.size());
		for (int i = 0; i < drawn.size(); i++) {
			// newest first
			TimestampedPosition p = drawn.get(drawn.size() - 1 - i);
			assertEquals(p.toString(), fixes[2 * i], p.x, 0.1);
			assertEquals(p.toString(), fixes[2 * i + 1], p.y, 0.1);
		}
	}
}
