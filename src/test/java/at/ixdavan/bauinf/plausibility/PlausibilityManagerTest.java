package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.gui.UserInteractionCtrl;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map matching of the PlausibilityManager as the Backend wires it: raw positions go to the
 * raw-position consumer, corrected ones are read from the PositionModel. The example plan has
 * 0.2 m walls on the axes x = 0, 6, 12 and y = 0, 4, 8: hall 0.1-5.9 x 0.1-7.9 m, office
 * 6.1-11.9 x 0.1-3.9, lab 6.1-11.9 x 4.1-7.9, doors hall-office at (6, 2), hall-lab at (6, 6), the
 * main entrance from the outside into the hall at (3, 0).
 */
public class PlausibilityManagerTest {

	/** the room changes the PlausibilityManager reports to the UI, as "old>new" */
	private final List<String> roomChanges = new ArrayList<String>();
	private UserInteractionCtrl previousUiCtrl;
	private BIMSensorInterface previousBimSensorIface;
	private double time = 100;

	@Before
	public void setUp() throws Exception {
		Line2DFactory.setPrototype(new Line2DAWT());
		PolygonFactory.setPrototype(new Path2DPoly());
		previousUiCtrl = CompCtrl.getUiCtrl();
		previousBimSensorIface = CompCtrl.getBimSensorIface();
		// no sensor integration to tell about stairs
		CompCtrl.setBimSensorIface(null);
		Backend backend = new Backend();
		backend.init();
		CompCtrl.setUiCtrl(new UserInteractionCtrl() {
			public void roomChanged(XmlRoom oldRoom, XmlRoom newRoom) {
				roomChanges.add(label(oldRoom) + ">" + label(newRoom));
			}
			public void updateInaccuratePosition(TimestampedPosition p) {
			}
			public void resetCurrentPosition(TimestampedPosition p) {
			}
		});
		backend.load(new File("examples/plans/cadms-example.xml"));
	}

	@After
	public void tearDown() {
		CompCtrl.setUiCtrl(previousUiCtrl);
		CompCtrl.setBimSensorIface(previousBimSensorIface);
	}

	private static String label(XmlRoom room) {
		return room == null ? "none" : room.getLabel();
	}

	private void walk(double... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			time += 1;
			CompCtrl.getRawPosConsumer().addPosition(new RawPosition(time, xy[i], xy[i + 1], 0.0));
		}
	}

	private static TimestampedPosition current() {
		return CompCtrl.getPositionModel().getCurrentLocalPosition();
	}

	/** the room the plan has at the current corrected position (null: none) */
	private static XmlRoom roomOfCurrent() {
		return CompCtrl.getStaticDataModel().getRoomByPosition(current(), 1.0);
	}

	private static void assertAt(double x, double y) {
		assertEquals(x, current().x, 0.01);
		assertEquals(y, current().y, 0.01);
	}

	@Test
	public void stepThroughTheWallFarFromADoorIsTakenBackIntoTheRoom() {
		// 3.5 m east through the hall-office wall, more than 2 m from the door
		walk(5.0, 0.5, 8.5, 0.5);
		// turning the step into the hall would move it more than 2 m: it is cut back along the
		// walked line to the longest tenth that stays in the hall (0.2 * 3.5 m)
		assertAt(5.7, 0.5);
		assertEquals("Hall", roomOfCurrent().getLabel());
		assertEquals(roomOfCurrent().getId(), current().getRoomID());
		// the raw position in the office never reaches the model
		for (TimestampedPosition p : CompCtrl.getPositionModel().getLocalPosHistory(10)) {
			assertTrue(p.toString(), p.x < 5.9);
		}
		assertEquals(Arrays.asList("none>Hall"), roomChanges);
		// later raw positions carry the correction: 0.5 m back west from the raw 8.5
		walk(8.0, 0.5);
		assertAt(5.2, 0.5);
	}

	@Test
	public void stepAcrossTheDoorChangesTheRoomUncorrected() {
		walk(3.5, 2.0, 4.5, 2.0, 5.5, 2.0, 6.5, 2.0, 7.5, 2.0);
		assertAt(7.5, 2.0);
		assertEquals("Office", roomOfCurrent().getLabel());
		assertEquals(roomOfCurrent().getId(), current().getRoomID());
		assertEquals(Arrays.asList("none>Hall", "Hall>Office"), roomChanges);
	}

	@Test
	public void stepThroughTheWallBesideADoorIsLedThroughTheDoor() {
		// 1.3 m from the hall-office door, at right angles to it: the part of the step behind the
		// crossed wall (0.6 m from the hall's wall face at x = 5.9) is put behind the door
		walk(4.5, 0.5, 5.5, 0.5, 6.5, 0.5);
		assertAt(6.6, 2.0);
		assertEquals("Office", roomOfCurrent().getLabel());
		assertEquals(Arrays.asList("none>Hall", "Hall>Office"), roomChanges);
	}

	@Test
	public void outsideOnlyTheEntranceLeadsIn() {
		walk(9.0, -1.0);
		assertAt(9.0, -1.0);
		assertEquals(-1, current().getRoomID());
		// into the office, which has no exit: pushed back out to the nearest spot in no room
		walk(9.0, 0.5);
		assertEquals(9.0, current().x, 0.01);
		assertTrue(current().toString(), current().y < 0.1);
		assertNull(roomOfCurrent());
		assertEquals(-1, current().getRoomID());
		assertEquals(Arrays.asList("none>none"), roomChanges);
		// along the front to the main entrance and in
		walk(3.0, -0.5, 3.0, 0.5, 3.0, 1.5, 3.0, 2.5);
		assertEquals("Hall", roomOfCurrent().getLabel());
		assertEquals(roomOfCurrent().getId(), current().getRoomID());
		assertEquals(3.0, current().x, 0.02);
		assertEquals(Arrays.asList("none>none", "none>Hall"), roomChanges);
	}

	@Test
	public void stepThroughTheFrontWallBesideTheEntranceIsLedOutside() {
		// 1 m from the main entrance, which leads to no room: the part of the step behind the
		// hall's wall face (y = 0.1) is put behind the entrance
		walk(4.0, 1.5, 4.0, 0.5, 4.0, -0.5);
		assertAt(3.0, -0.6);
		assertNull(roomOfCurrent());
		assertEquals(-1, current().getRoomID());
		assertEquals(Arrays.asList("none>Hall", "Hall>none"), roomChanges);
	}

	@Test
	public void aStoppedCorrectionGetsNoMorePositionsFromItsProvider() {
		HeadingAndLocationCorrection source = new HeadingAndLocationCorrection();
		HeadingAndLocationCorrection correction = new HeadingAndLocationCorrection(source);
		final List<TimestampedPosition> got = new ArrayList<TimestampedPosition>();
		correction.addPositionConsumer((src, p) -> got.add(p));
		source.update(null, new TimestampedPosition(0, 1, 1, 0));
		assertEquals(1, got.size());
		correction.stop();
		source.update(null, new TimestampedPosition(1, 2, 1, 0));
		assertEquals(1, got.size());
	}

	@Test
	public void climbingInThroughTheEntranceFromOutside() {
		// 0.3 m up a step: on the entrance (a transition), still outside, the height has risen 0.9 m
		double[] xyz = { 3.0, -1.0, 0.0, 3.0, -0.5, 0.3, 3.0, -0.2, 0.6, 3.0, 0.0, 0.9, 3.0, 0.5, 0.9 };
		for (int i = 0; i < xyz.length; i += 3) {
			time += 1;
			CompCtrl.getRawPosConsumer().addPosition(new RawPosition(time, xyz[i], xyz[i + 1], xyz[i + 2]));
		}
		assertEquals("Hall", roomOfCurrent().getLabel());
		assertEquals(Arrays.asList("none>none", "none>Hall"), roomChanges);
	}

	@Test
	public void walkingOnAlongTheFrontPastTheEntranceKeepsGivingPositions() {
		// outside along the front wall, over the main entrance's strip and on east
		walk(0.0, -0.08, 1.0, -0.07, 2.0, -0.07, 3.0, -0.06, 4.0, -0.06, 5.0, -0.05);
		assertEquals(time, current().timestamp, 1e-9);
	}
}
