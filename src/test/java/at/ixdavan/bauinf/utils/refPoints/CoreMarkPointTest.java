package at.ixdavan.bauinf.utils.refPoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Vector2D;

import org.junit.Test;

/**
 * The position of a mark point from its distances to three reference points, as CalculatePositions
 * computes each line of its marks file.
 */
public class CoreMarkPointTest {

	@Test
	public void positionFromThreeDistancesOnly() {
		MarkPoint p = new MarkPoint(100);
		p.addDistPoint(new Vector2D(0, 0), 5.0);
		p.addDistPoint(new Vector2D(10, 0), Math.sqrt(65));
		assertFalse(p.computePosition());

		p.addDistPoint(new Vector2D(0, 10), Math.sqrt(45));
		assertTrue(p.computePosition());
		assertEquals(3, p.x, 1e-6);
		assertEquals(4, p.y, 1e-6);
	}
}
