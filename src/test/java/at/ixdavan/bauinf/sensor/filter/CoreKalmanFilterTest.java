package at.ixdavan.bauinf.sensor.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Kalman filter as Integration4GpsImuKalman drives it: setupFilter, adjustR and one
 * measurement per step.
 */
public class CoreKalmanFilterTest {

	@Test
	public void followsConstantSpeedAndPredictsWithoutPosition() {
		KalmanFilter filter = new KalmanFilterPositionXYSpeedOrientation("test", 0.1, 0.1, 0.5, 0.5, 0.1, 1);
		// walking along x at 1 m/s
		for (int k = 1; k <= 30; k++) {
			filter.setupFilter(1, 0.1, 0.1);
			filter.adjustR(k, 0, 1, 0);
			filter.filterNewMeasurement(k, true, 0, true, 1, true, 0, true);
		}
		assertEquals(30, filter.getX().get(0, 0), 0.05);
		assertEquals(0, filter.getX().get(1, 0), 0.05);
		assertEquals(1, filter.getX().get(2, 0), 0.05);

		// a far-off position flagged invalid is not used: the state moves on by the speed
		filter.setupFilter(1, 0.1, 0.1);
		filter.adjustR(100, 100, 1, 0);
		filter.filterNewMeasurement(100, false, 100, false, 1, true, 0, true);
		assertEquals(31, filter.getX().get(0, 0), 0.1);
		assertEquals(0, filter.getX().get(1, 0), 0.1);
	}
}
