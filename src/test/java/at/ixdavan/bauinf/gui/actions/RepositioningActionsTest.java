/*
 * Drives each repositioning UIAction on the example plan, which is loaded fresh before every test,
 * either through GuiCtrl or directly by restart and keyType. setPosition writes a position through
 * the UserBimInterface, walk feeds timed raw positions to the raw-position consumer so a room
 * history builds up, and mouse clicks become positions when enabled. After each position change
 * the current room is set from the current position, which the room-based actions use. The
 * listener records every action that completes, and assertAt compares the current local position
 * with a tolerance of 1 cm.
 */
package at.ixdavan.bauinf.gui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.GuiComponentController;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.LayeredView;
import at.ixdavan.bauinf.gui.UserInteractionCtrl;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JViewport;

import org.junit.Before;
import org.junit.Test;

/**
 * The repositioning actions as the GuiCtrl drives them, on the example plan (0.2 m walls on the
 * axes x = 0, 6, 12 and y = 0, 4, 8: hall 0.1-5.9 x 0.1-7.9 m, office 6.1-11.9 x 0.1-3.9, lab
 * 6.1-11.9 x 4.1-7.9, doors hall-office at (6, 2) and hall-lab at (6, 6)), with the
 * PlausibilityManager of the Backend as UserBIMInterface.
 */
public class RepositioningActionsTest {

	private GuiCtrl guiCtrl;
	private GuiComponentController gcc;
	private LayeredView view;
	/**
	 * Actions in the order they reported completion. JUnit creates a new test instance for each
	 * test, so every test starts with an empty list.
	 */
	private final List<UIAction> completed = new ArrayList<UIAction>();
	private final UIActionListener listener = new UIActionListener() {
		@Override
		public void actionCompleted(UIAction action) {
			completed.add(action);
		}
	};
	/**
	 * Timestamps for walk. Each point gets one second more than the one before, so the first point
	 * lies at time + 1.
	 */
	private double time = 100;

	@Before
	public void setUp() throws Exception {
		Line2DFactory.setPrototype(new Line2DAWT());
		PolygonFactory.setPrototype(new Path2DPoly());
		Prefs.put("show_navigation_window", false);
		Prefs.put("initiate_user_interaction", true);
		Backend backend = new Backend();
		backend.init();
		// room changes and implausible positions would open dialogs
		CompCtrl.setUiCtrl(new UserInteractionCtrl() {
			public void roomChanged(XmlRoom oldRoom, XmlRoom newRoom) {
			}
			public void updateInaccuratePosition(TimestampedPosition p) {
			}
			public void resetCurrentPosition(TimestampedPosition p) {
			}
		});
		gcc = new GuiComponentController();
		view = new LayeredView(null, false);
		// The view gets a size so that plan-to-view transforms have a real scale, and init gives
		// it a viewport.
		view.setSize(800, 600);
		view.init(new JViewport());
		gcc.setView(view);
		guiCtrl = new GuiCtrl(gcc, view, CompCtrl.getTrackRepository());
		gcc.setGuiCtrl(guiCtrl);
		backend.load(new File("examples/plans/cadms-example.xml"));
	}

	private void setPosition(double x, double y) {
		// z is fixed at 0. The room is then set from the resulting current position rather than
		// from x and y directly.
		CompCtrl.getUserBimIface().setCurrentPosition(x, y, 0.0);
		CompCtrl.getStaticDataCtrl().setCurrentRoomByPosition(current());
	}

	private void walk(double... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			time += 1;
			CompCtrl.getRawPosConsumer().addPosition(new RawPosition(time, xy[i], xy[i + 1], 0.0));
		}
		// The room is set once, from the position after the last point.
		CompCtrl.getStaticDataCtrl().setCurrentRoomByPosition(current());
	}

	private static TimestampedPosition current() {
		return CompCtrl.getPositionCtrl().getCurrentLocalPosition();
	}

	private static void assertAt(double x, double y) {
		assertEquals(x, current().x, 0.01);
		assertEquals(y, current().y, 0.01);
	}

	@Test
	public void mouseClicksBecomePositions() {
		guiCtrl.useMouseClicksAsPositions(true);
		Point2D click = new Point2D.Double();
		view.transformPlanToView(new Point2D.Double(2.0, 3.0), click);
		// The plan point becomes view pixels, cut to whole numbers as a mouse event carries them.
		guiCtrl.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, (int) click.getX(), (int) click.getY(), 1, false));
		assertAt(2.0, 3.0);
	}

	@Test
	public void gridMovesTheMarkAndSetsThePositionWithKeyOne() {
		setPosition(2.0, 3.0);
		UIAction grid = new SetPositionWithGrid();
		grid.restart(gcc, listener);
		// The grid shows at least two layers.
		assertTrue(grid.getLayers().size() >= 2);
		// Key 2 moves the mark by 1 m without changing the position. A second 2 and then 1 take
		// the mark: from x = 2, two moves give 4.
		grid.keyType(2);
		assertAt(2.0, 3.0);
		grid.keyType(2);
		grid.keyType(1);
		assertAt(4.0, 3.0);
		assertEquals(Arrays.asList(grid), completed);
		// A completed grid asks for no further input.
		assertNull(grid.getInputRequest());
	}

	@Test
	public void gridWithoutPositionEndsAtOnce() {
		UIAction grid = new SetPositionWithGrid();
		// Without a current position the grid completes inside restart and shows no layers.
		grid.restart(gcc, listener);
		assertEquals(Arrays.asList(grid), completed);
		assertTrue(grid.getLayers().isEmpty());
	}

	@Test
	public void quadrantsNarrowTheViewAndContinueWithTheGrid() {
		guiCtrl.setPositionWithQuadrants();
		Point2D upperLeft = new Point2D.Double();
		// The upper left corner of the view in plan coordinates, which repeated quadrant 2 closes
		// in on.
		view.transformViewToPlan(new Point2D.Double(0, 0), upperLeft);
		// upper left quadrant (2) until it is small enough
		for (int i = 0; i < 10 && current() == null; i++) {
			guiCtrl.processNumber(2);
		}
		// The chosen point lies less than 4 m from that corner on each axis.
		assertTrue(current().x - upperLeft.getX() < 4.0);
		assertTrue(current().y - upperLeft.getY() < 4.0);
		// the GuiCtrl continues with the grid: 2 moves the mark, 1 takes it
		double x = current().x;
		// As in the grid test, 2 moves the mark by 1 m and 1 takes it.
		guiCtrl.processNumber(2);
		guiCtrl.processNumber(1);
		assertEquals(x + 1.0, current().x, 0.01);
	}

	@Test
	public void menuNumberStartsTheListedAction() {
		setPosition(2.0, 3.0);
		// Menu entry 5 starts an action whose option 1 is the current room's centre. The hall
		// spans 0.1 to 5.9 by 0.1 to 7.9, so the centre is (3, 4).
		guiCtrl.processNumber(5);
		guiCtrl.processNumber(1);
		// the center of the hall
		assertAt(3.0, 4.0);
	}

	@Test
	public void doorFrameTakesTheNearestDoorAsOne() {
		setPosition(4.0, 2.5);
		UIAction doors = new SetPositionToDoorFrame();
		doors.restart(gcc, listener);
		// Option 1 is the nearest door. From (4, 2.5) the hall-office door at (6, 2) is about 2.06
		// m away and the hall-lab door at (6, 6) about 4.03 m away.
		doors.keyType(1);
		assertAt(6.0, 2.0);
		assertEquals(1, completed.size());
	}

	@Test
	public void adjacentRoomMovesToTheCenterOfTheChosenRoom() {
		setPosition(2.0, 3.0);
		UIAction rooms = new SetPositionToAdjacentRoomBarycenter();
		rooms.restart(gcc, listener);
		rooms.keyType(1);
		// The room is looked up at the new position with 1.0 as the second argument. Either
		// neighbour may be option 1, so only its barycentre x is compared.
		XmlRoom room = CompCtrl.getStaticDataModel().getRoomByPosition(current(), 1.0);
		assertTrue(room.getLabel(), Arrays.asList("Office", "Lab").contains(room.getLabel()));
		assertEquals(room.getPolyBarycentre().x, current().x, 0.01);
	}

	@Test
	public void repositioningsInARowEachBecomeTheCurrentPosition() {
		// a route into the lab at clock times, as mouse clicks give them
		time = 1700000000.1 - 1;
		setPosition(2.0, 6.0);
		walk(3, 6, 4, 6, 5, 6, 6, 6, 7, 6, 8, 6);
		// with a click into the office, to its centre, then to the centre of the adjacent hall
		setPosition(10.0, 2.0);
		assertAt(10.0, 2.0);
		// The office spans 6.1 to 11.9 by 0.1 to 3.9, so its centre is (9, 2).
		guiCtrl.setPositionToCurrentRoomCenter();
		guiCtrl.processNumber(1);
		assertAt(9.0, 2.0);
		guiCtrl.setPositionToAdjacentRoomCenter();
		// The office has a door only to the hall, so option 1 is the hall, whose centre is (3, 4).
		guiCtrl.processNumber(1);
		assertAt(3.0, 4.0);
	}

	@Test
	public void lastRoomGoesBackIntoTheRoomBefore() {
		setPosition(2.0, 2.0);
		// The walk goes through the hall-office door at (6, 2) and ends at x = 9 in the office.
		walk(3, 2, 4, 2, 5, 2, 6, 2, 7, 2, 8, 2, 9, 2);
		assertTrue(current().x > 6);
		UIAction lastRoom = new SetPositionToLastRoom();
		lastRoom.restart(gcc, listener);
		// Option 1 goes back to the room before, the hall, which lies left of x = 6.
		lastRoom.keyType(1);
		assertTrue(current().x < 6);
	}

	@Test
	public void usedDoorMovesThePositionBehindTheChosenDoor() {
		setPosition(2.0, 6.0);
		// The walk goes through the hall-lab door at (6, 6) and ends at (8, 6) in the lab.
		walk(3, 6, 4, 6, 5, 6, 6, 6, 7, 6, 8, 6);
		// in the lab, come through the hall-lab door; the user says it was the hall-office door
		XmlTransition hallOffice = null;
		for (XmlTransition t : CompCtrl.getStaticDataCtrl().getTransitions().values()) {
			if ("Door Hall-Office".equals(t.getLabel())) {
				hallOffice = t;
			}
		}
		// Only one door is offered, so option 1 picks it. The position ends up in the office, the
		// room on the far side of that door as seen from the hall.
		UIAction usedDoor = new SetPositionToUsedDoor(Arrays.asList(hallOffice));
		usedDoor.restart(gcc, listener);
		usedDoor.keyType(1);
		XmlRoom room = CompCtrl.getStaticDataModel().getRoomByPosition(current(), 1.0);
		assertEquals("Office", room.getLabel());
		assertSame(usedDoor, completed.get(0));
	}

	@Test
	public void usedDoorAfterComingInFromOutsideCarriesTheOffsetToTheChosenDoor() {
		// in the hall through the main entrance at (3, 0); the user says it was the hall-lab door
		walk(3, -1, 3, -0.5, 3, 0.5, 3, 1.5, 3, 2.5);
		XmlTransition hallLab = null;
		for (XmlTransition t : CompCtrl.getStaticDataCtrl().getTransitions().values()) {
			if ("Door Hall-Lab".equals(t.getLabel())) {
				hallLab = t;
			}
		}
		UIAction usedDoor = new SetPositionToUsedDoor(Arrays.asList(hallLab));
		usedDoor.restart(gcc, listener);
		usedDoor.keyType(1);
		// the offset (0, 2.5) from the entrance is carried over to the chosen door
		assertAt(hallLab.getPolyBarycentre().x, hallLab.getPolyBarycentre().y + 2.5);
		assertSame(usedDoor, completed.get(0));
	}

	@Test
	public void roomChangeNearSeveralDoorsAsksForTheUsedDoor() {
		// 1.5 m from both doors of the hall
		setPosition(6.0, 4.0);
		XmlRoom hall = null, office = null;
		for (XmlRoom room : CompCtrl.getStaticDataCtrl().getRooms().values()) {
			if ("Hall".equals(room.getLabel())) {
				hall = room;
			} else if ("Office".equals(room.getLabel())) {
				office = room;
			}
		}
		guiCtrl.roomChanged(hall, office);
		// Calling roomChanged directly acts as if the position had moved from the hall into the
		// office. Two doors are near, so two layers named Door Selection Numbers are expected.
		int doorNumbers = 0;
		// getLayers(null) returns the GuiCtrl's current layers keyed by LayerId; only those with
		// the door-number name are counted.
		for (LayerId id : guiCtrl.getLayers(null).keySet()) {
			if ("Door Selection Numbers".equals(id.getName())) {
				doorNumbers++;
			}
		}
		assertEquals(2, doorNumbers);
	}
}
