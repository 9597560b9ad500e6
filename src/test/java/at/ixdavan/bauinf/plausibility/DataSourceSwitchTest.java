package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.utils.Coordinate;

import org.junit.Test;

/**
 * The mapping file that config/configuration.properties names (local_to_global_file) is read as the
 * PlausibilityManager builds its DataSourceSwitch, and a fix of examples/samples/gt750gps-walk.txt
 * lands on the example plan: the turn after 4 steps east (47 04.0000 N, 15 26.0032 E) is 4 m east
 * of the first fix, which lies at (1, 1) in the hall.
 */
public class DataSourceSwitchTest {

	@Test
	public void gpsFixOfTheExampleWalkIsMappedIntoTheHall() {
		RawPosition fix = new RawPosition(5, 0, 0, 0);
		fix.setCoordinate(new Coordinate(47 + 4.0 / 60, 15 + 26.0032 / 60, 0));
		fix.setGPSInfo(new GPS());
		CorrectedPosition p = new DataSourceSwitch().computeNextPosition(null, fix, new CorrectedPosition(5, 0, 0, 0));
		assertEquals(5.05, p.x, 0.05);
		assertEquals(1.0, p.y, 0.05);
	}
}
