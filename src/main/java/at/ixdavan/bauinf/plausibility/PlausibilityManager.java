package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.gui.XmlArea;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.gui.XmlLine;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Consumes raw positions, shifts and rotates them into map coordinates, matches them against the
 * rooms, transitions and stairs of the building model, and forwards the result to the
 * corrected-position consumer. It also offers the user-driven repositioning operations of
 * UserBIMInterface.
 */
public class PlausibilityManager extends AbstractPositionProducer implements
		RawPositionConsumer, UserBIMInterface {

	/**
	 * Offset used by doorCorrection, measured perpendicular to the door's longest segment and away
	 * from the wall intersection, in map units.
	 */
	private static final double DOOR_CORRECTION_LENGTH = 0.5;

	private static final Logger log = Logger
			.getLogger(PlausibilityManager.class);

	/**
	 * All Prefs-based constants are read once, when the class loads, so later preference changes
	 * have no effect on them.
	 */
	private static final boolean DO_PLAUSIBILITY_CHECK = Prefs.getBoolean(
			"do_plausibility_check", true);

	private static final double RADIUS_FOR_STAIRS_SEARCH = Prefs.getDouble(
			"Integration.IF_TREPPE_RADIUS", 2.0);

	private static final double INITIALIZATION_DISTANCE = Prefs
			.getDouble("initial_angle_test_distance", 3.0);

	/**
	 * last corrected position
	 */
	private CorrectedPosition currentPos;

	/**
	 * last uncorrected position. is only set if user reset of the position is
	 * required.
	 */
	private CorrectedPosition inaccuratePos;

	/**
	 * Saves the z value of an inertial sensor for initial stair detection.
	 */
	private double originalPosZ;

	/**
	 * translation vector for positions delivered by inertial navigation
	 */
	private Vector3D transVector = new Vector3D();

	/**
	 * 0: favorite room is not set; -1: outside; other: room id
	 */
	private int currentRoom;

	/**
	 * 0: favorite area is not set; other: area id
	 */
	private int currentArea;

	/**
	 * distance a corrected position has to have from the walls of a room in
	 * order to be accepted as a corrected position
	 */
	private double distanceToWall = 0.5;

	/**
	 * accumulated correction of consecutive wall corrections. 0: x value 1: y
	 * value
	 */
	private double[] driftCorrection = new double[2];

	/**
	 * if the value reaches 3 a heavy drift correction is done in method
	 * correctHeavyDrift. The value is reset in method correctHeavyDrift.
	 */
	private int NumberOfWallCorrections = 0;

	/**
	 * distance between during the start of a correction algorithm (drift and
	 * correction angle) displayed position and the actual calculated position.
	 */
	private double distanceToDisplayedPos = 0;

	/**
	 * array saves past z values of the raw positions.
	 */
	private double[] heightChange = new double[6];

	/**
	 * only after heightChange = true, e.g. after method is executed once -->
	 * array heightChange is fully initialised
	 */
	private boolean heightChangeInitiated = false;

	/**
	 * id of the stair used by the last stair correction; 0 if none.
	 */
	private int lastAreaForStairCorrection = 0;

	/**
	 * marker if region changed
	 */
	private boolean changedArea = true;

	/**
	 * Size of intAngles. Every slot is scanned, and zero counts as an empty slot.
	 */
	private final int MAX_NUMBER_OF_SAMPLES_AFTER_INITIALISATION = 20;

	/**
	 * array in which the intersecting angles are saved. if 3 non-zero values
	 * lie within 10 degrees of difference a global correction angle is
	 * detected and globalRotation is set true.
	 */
	private double[] intAngles = new double[MAX_NUMBER_OF_SAMPLES_AFTER_INITIALISATION];

	/**
	 * equals true if a global correction angle is detected.
	 */
	private boolean globalRotation = true;

	/**
	 * mean global correction angle
	 */
	private double globalRotationAngle = 0;

	private final DataSourceSwitch dataSwitch;

	/**
	 * first corrected position is used for sensor angle correction
	 */
	private CorrectedPosition startPoint = null;

	/**
	 * true while the positions are map-related, i.e. related to the global
	 * coordinate system associated with the BIM
	 */
	private boolean positionIsMapRelated = false;

	/**
	 * when this is set, the PlausibilityManager ignores everything else and
	 * just determines the inertial sensor angle
	 */
	private boolean angleInitializationInProgress;

	/**
	 * The two preference flags are mutually exclusive. Because GPS_initial_angle_estimation
	 * defaults to true, enabling perform_initial_angle_estimation also needs the GPS flag set to
	 * false explicitly, otherwise construction throws.
	 */
	public PlausibilityManager() {
		this.dataSwitch = new DataSourceSwitch();
		this.angleInitializationInProgress = Prefs
				.getBoolean("perform_initial_angle_estimation", false);
		if (this.angleInitializationInProgress
				&& Prefs.getBoolean("GPS_initial_angle_estimation", true)) {
			String msg = "perform_initial_angle_estimation and GPS_initial_angle_estimation ";
			msg += "are not allowed to be both set to true";
			throw new RuntimeException(msg);
		}
	}

	@Override
	public void addPosition(RawPosition p) {
		// The room is captured before any processing so that a room change can be reported to the
		// UI after matching.
		int savedCurrentRoom = this.currentRoom;

		// Translation, and rotation once an angle is known, come first so that every check below
		// works in map coordinates. The GPS fix a raw position carries then takes its place in x and
		// y once local_to_global_file gives a mapping (DataSourceSwitch).
		CorrectedPosition newPos = this.dataSwitch.computeNextPosition(this.currentPos, p,
				this.createTransformedPosition(p));

		if (!this.angleInitializationInProgress && DO_PLAUSIBILITY_CHECK
				&& p.isPlausibilityTestAllowed()) {
			log.debug("after global transformation: p.x: " + p.x + "   p.y: "
					+ p.y + "   p.z: " + p.z);
			// While an inaccurate position is pending, map matching is skipped. Each new position
			// is only reported to the UI until a reset clears inaccuratePos.
			boolean posNeedsUserCorrection = (this.inaccuratePos != null);
			if (!posNeedsUserCorrection) {
				// The order matters. heightChange must be updated before improvePlausibility,
				// because stairCorrection reads it. Area, height and room id are set after
				// matching, because matching may change currentRoom.
				this.originalPosZ = p.z;
				this.detectHeightChange(p);
				CorrectedPosition checkedPos = this.improvePlausibility(newPos,
						this.currentPos);
				this.setCurrentArea(checkedPos);
				log.debug("current area: " + this.currentArea);
				this.calculateHeight(checkedPos);
				this.logSpecialRoomCases(checkedPos);
				checkedPos.setRoomID(this.currentRoom);

				// (-1, -1) is the value wallCorrectionOutside leaves when it finds no free spot
				// outside all rooms, and here it means the user has to reposition.
				posNeedsUserCorrection = (checkedPos.x == -1 && checkedPos.y == -1);
				if (!posNeedsUserCorrection) {
					// equals means that no correction was applied.
					if (checkedPos.equals(newPos)) // no correction was applied
					{
						this.forwardNewPosition(checkedPos, p);
					} else {
						// The uncorrected position is kept so that setCurrentPositionAndTime
						// treats it as the erroneous point. transVector is then shifted by the
						// correction and later raw positions inherit it. That call also forwards
						// the position and clears inaccuratePos again.
						this.inaccuratePos = newPos;
						this.setCurrentPositionAndTime(null, checkedPos.x, checkedPos.y, checkedPos.z);
					}
					this.currentPos = checkedPos;
					// Stair reachability is only pushed when a BIM sensor interface is registered.
					if (CompCtrl.getBimSensorIface() != null)
						CompCtrl.getBimSensorIface().setStairReachable(this.isNeighboringStairReachable(this.currentPos));

					// Ids 0 (not set) and -1 (outside) are looked up like any other id before
					// being handed to the UI.
					if (savedCurrentRoom != this.currentRoom) {
						XmlRoom previous = this.getRooms().get(savedCurrentRoom);
						XmlRoom current = this.getRooms().get(this.currentRoom);
						CompCtrl.getUiCtrl().roomChanged(previous, current);
					}
				}
			}
			// Note that posNeedsUserCorrection can be set to true two
			// times
			if (posNeedsUserCorrection) {
				// The first implausible position triggers a reset request. Later ones, while the
				// reset is still pending, only update the shown inaccurate position.
				if (this.inaccuratePos == null) {
					// inform user
					CompCtrl.getUiCtrl().resetCurrentPosition(newPos);
				} else {
					CompCtrl.getUiCtrl().updateInaccuratePosition(newPos);
				}
				this.inaccuratePos = newPos;
				log.debug("position not plausible, user should correct it");
			}
		} else // plausibility check disabled
		{
			if (this.angleInitializationInProgress) {
				boolean completed = this.initialSensorAngleCorrection(newPos);
				if (completed) {
					this.angleInitializationInProgress = false;
					// The rotation pivots on the start point. The resulting displacement goes into
					// transVector, and the rotation of later positions is done by
					// createTransformedPosition through globalRotationAngle.
					CorrectedPosition rotatedPos = rotatePosition(this.startPoint.asVector2D(), this.globalRotationAngle, newPos);
					this.addDifferenceToTransformVector(newPos, rotatedPos);
					newPos = rotatedPos;
				}
			}
			this.currentPos = newPos;
			if (CompCtrl.getBimSensorIface() != null)
				CompCtrl.getBimSensorIface().setStairReachable(this.isNeighboringStairReachable(this.currentPos));
			this.forwardNewPosition(newPos, p);
			log.debug("!DO_PLAUSIBILITY_CHECK");
		} // plausibility check
	}

	/**
	 * @param newPos new transformed position
	 * @return true if the initial sensor angle has been successfully
	 * determined, false if further positions must be awaited
	 */
	private boolean initialSensorAngleCorrection(CorrectedPosition newPos) {
		boolean completed = false;
		// The angle can only be estimated once positions are map-related, that is after
		// setOriginTo or a position reset.
		if (this.positionIsMapRelated) {
			if (this.startPoint == null) {
				this.startPoint = new CorrectedPosition(newPos);
			} else {
				// The user must have walked more than INITIALIZATION_DISTANCE (3.0 by default)
				// away from the first point before the angle is estimated.
				if (this.startPoint.dist2D(newPos) > INITIALIZATION_DISTANCE
						&& this.angleInitializationInProgress) {
					// Midpoint of the walked segment. For example, start (0, 0) and new (4, 0)
					// give (2, 0). The wall segment of the closest room nearest to it is taken as
					// the direction actually walked.
					Vector3D middlePoint = newPos.createSubtracted(this.startPoint).scale(0.5).add(this.startPoint);
					XmlRoom room = CompCtrl.getStaticDataModel().getClosestRoom(middlePoint);
					Line2D segment = room.getClosestSegment(middlePoint.x, middlePoint.y);
					// d1 and d2 choose the orientation of the segment that matches the walking
					// direction, so the angle is not off by a half turn.
					double d1 = this.startPoint.dist2D(segment.p1()) + newPos.dist2D(segment.p2());
					double d2 = this.startPoint.dist2D(segment.p2()) + newPos.dist2D(segment.p1());
					double angleRadian;
					if (d1 < d2) {
						angleRadian = GeometricToolkit.getAngle(segment, this.startPoint.asVector2D(), newPos.asVector2D());
					} else {
						angleRadian = GeometricToolkit.getAngle(segment, newPos.asVector2D(), this.startPoint.asVector2D());
					}
					double angleDegree = GeometricToolkit.radianToDegree(angleRadian);
					// The angle is stored negated. createTransformedPosition rotates every later
					// position by this value.
					this.globalRotationAngle = -angleDegree;
					log.info("globale correction angle: "
							+ this.globalRotationAngle);
					completed = true;
				}
			}
		}
		return completed;
	}

	private void logSpecialRoomCases(CorrectedPosition position) {
		if (log.isDebugEnabled()) {

			// Ids 0 and -1 have no room to describe.
			if (this.currentRoom == -1
					|| this.currentRoom == 0) {
				return;
			}

			XmlRoom cRoom = this.getRooms().get(this.currentRoom);
			XmlArea cArea = null;
			if (cRoom != null) {
				cArea = cRoom.getContainedAreas().get(this.currentArea);
			}

			String msg = "z-coordinate: " + position.z + ", current area (changed: "
					+ this.changedArea + "): ";
			msg += cArea != null ? cArea.toString() : "null";
			log.debug(msg + " in room: " + cRoom.getLabel());
		}
	}

	private boolean forwardNewPosition(CorrectedPosition c,
			RawPosition origP) {
		// pushes corrected position events
		CorrectedPositionConsumer consumer = CompCtrl.getCorPosConsumer();
		if (consumer != null) {
			// Only raw positions that carry an algorithm id, and only when the consumer is a
			// PositionCtrl, are wrapped in a PositionUpdate whose id combines timestamp and
			// algorithm id. Reset positions (origP null) always go through currentPosition.
			if (origP != null && origP.hasAlgorithmId()
					&& consumer instanceof PositionCtrl) {
				long idWithAlgorithm = IdUtil.createId(c.timestamp,
						origP.getAlgorithmId());
				PositionUpdate pu = new PositionUpdate(idWithAlgorithm, c);
				((PositionCtrl) consumer).addPosition(pu);
			} else {
				consumer.currentPosition(c);
			}
		} else {
			log.warn("no corrected position consumer set");
		}

		// Track and producer consumers are updated even when no corrected-position consumer is
		// set.
		this.updateTrackAndConsumers(c);

		return consumer != null;
	}

	private void detectHeightChange(RawPosition newPos) {
		// On the first call the whole buffer is filled with the same z, so the height sum in
		// stairCorrection starts at 0.
		if (!this.heightChangeInitiated) {
			for (int i = 0; i < this.heightChange.length; i++) {
				this.heightChange[i] = newPos.z;
			}
		} else {
			for (int i = this.heightChange.length - 1; i > 0; i--) {
				this.heightChange[i] = this.heightChange[i - 1];
			}
			this.heightChange[0] = newPos.z;
		}
		this.heightChangeInitiated = true;
	}

	private boolean isNeighboringStairReachable(CorrectedPosition pos)
	{
		XmlEntity room = this.detectInside(pos.x, pos.y, pos.z);

		if (room != null)
		{
			List<XmlArea> stairs = new ArrayList<XmlArea>();

			// detectInside returns only rooms or transitions, so anything that is not an XmlRoom
			// here is a transition.
			if (room instanceof XmlRoom == false) {
				// if the user is inside a transition --> search for near stairs
				// of adjoining rooms
				XmlTransition tmpTransition = (XmlTransition) room;
				XmlRoom tmpRoom1 = this.getRooms().get(tmpTransition.getRoom1());
				if (tmpRoom1 != null) {
					stairs.addAll(tmpRoom1.getAdjacentStairs());
					// Areas of type 1 are handled as stairs throughout this class.
					stairs.addAll(tmpRoom1.getAreas(1));
				}
				XmlRoom tmpRoom2 = this.getRooms().get(tmpTransition.getRoom2());
				if (tmpRoom2 != null) {
					stairs.addAll(tmpRoom2.getAdjacentStairs());
					stairs.addAll(tmpRoom2.getAreas(1));
				}
			} else {
				// the user is inside a room --> search for near stairs in the
				// room
				stairs.addAll(room.getAdjacentStairs());
				stairs.addAll(room.getAreas(1));
			}

			for (XmlArea area : stairs) {
				// The distance is measured from currentPos. Both callers pass currentPos as pos.
				if (area.getMinDistance(this.currentPos) <= RADIUS_FOR_STAIRS_SEARCH)
				{
					return true;
				}
			}
		}
		return false;
	}

	private XmlArea getStairForStairCorrection(CorrectedPosition pos,
			double sum) {

		XmlEntity room = this.detectInside(pos.x, pos.y, pos.z);

		// null is returned only when the position lies in no room (but maybe in a transition) and
		// no room is known yet or the user is outside.
		if (!(room instanceof XmlRoom)
				&& (this.currentRoom == 0 || this.currentRoom == -1)) {
			return null;
		}

		XmlEntity room1 = room;
		if (room1 instanceof XmlRoom) {
			log.debug("room is instance of XmlRoom: "
					+ room1.getClass());
		} else {
			room1 = this.getRooms().get(this.currentRoom);
			log.debug("room is not instance of XmlRoom. Take the current room for stair correction: "
					+ room1.getClass());
		}

		List<XmlArea> stairs = new ArrayList<XmlArea>();

		// The candidates are the stairs of every adjacent room plus those of the room itself.
		Set<Integer> adRooms = ((XmlRoom) room1).getAdjacentRooms().keySet();
		// get all reachable stairs
		Iterator<Integer> adRoomsIt = adRooms.iterator();
		while (adRoomsIt.hasNext()) {
			XmlRoom tempRoom1 = this.getRooms().get(adRoomsIt.next());
			if (tempRoom1 != null) {
				stairs.addAll(tempRoom1.getAdjacentStairs());
				stairs.addAll(tempRoom1.getAreas(1));
			}
		}
		stairs.addAll(room1.getAreas(1));

		if (log.isDebugEnabled()) {
			// log reachable stairs
			log.debug("reachable stairs: ");
			Iterator<XmlArea> it = stairs.iterator();
			while (it.hasNext()) {
				XmlArea area1 = it.next();
				log.debug(area1.getLabel());
			}
		}

		double distance = Double.MAX_VALUE;
		XmlArea closestStair = null;
		// This needs at least two history entries. Index 0 is the most recent.
		ArrayList<TimestampedPosition> positions = CompCtrl
				.getPositionModel().getLocalPosHistory(2);
		// most recent position - second recent position
		double heightChangeInd = positions.get(0).z - positions.get(1).z;
		log.debug("most recent position.z: " + positions.get(0).z
				+ " second recent position.z: " + positions.get(1).z);
		log.debug("heightChangeInd: " + heightChangeInd + "\t\tsum: " + sum);

		Iterator<XmlArea> it = stairs.iterator();
		XmlArea area1;

		while (it.hasNext()) {
			area1 = it.next();
			double stairSearchFactor = 0.5;
			double[] minMaxHeight = area1.getHeightInterval();
			// The stair's height interval is widened by 0.25 on each side. For a stair spanning
			// 3.0 to 6.0, pos.z + sum must lie strictly between 2.75 and 6.25.
			boolean condClosestStair = pos.z + sum > minMaxHeight[0]
					- 0.5 * stairSearchFactor
					&& pos.z + sum < minMaxHeight[1] + 0.5
							* stairSearchFactor;
			// Only candidates closer than the best so far are examined. If the stair is the
			// current area, it wins immediately, but only if the recent step and the accumulated
			// sum point in the same vertical direction.
			if (area1.getMinDistance(pos) < distance) {
				if (area1.getId() == this.currentArea) {
					log.debug("heightChangeInd: " + heightChangeInd
							+ "\t\tsum: " + sum);
					if (heightChangeInd > 0 && sum > 0) {
						// stair is going up and user is going up
						return area1;
					} else if (heightChangeInd < 0 && sum < 0) {
						// stair is going down and user is going down
						return area1;
					}
				} else if (condClosestStair) {
					distance = area1.getMinDistance(pos);
					closestStair = area1;
				}
			}
		}

		// the closest stair comprising the user's height interval is only
		// used if it is near enough
		if (closestStair != null) {
			log.debug("closest stair: " + closestStair.getLabel()
					+ "   distance to pos: "
					+ closestStair.getMinDistance(pos));
			// A stair farther than 7.0 away is not used even if it is the closest.
			if (closestStair.getMinDistance(pos) > 7.0) {
				closestStair = null;
			}
		}
		return closestStair;
	}

	private CorrectedPosition createTransformedPosition(RawPosition p) {
		// for inertial sensors the transition vector consists of: -((0, 0) -
		// (x, y)) ~ -(x, y) + (start point of person)
		// for a statically transformed position the transition vector consists
		// of: -((0, 0) - (x, y)) ~ -((x, y) - (0, 0)) ~ start point of person -
		// (x, y)
		CorrectedPosition newPos = new CorrectedPosition(p);
		// transVector starts as a zero vector and is replaced by setOriginTo or shifted by resets.
		if (this.transVector != null) {
			newPos.add(this.transVector);
			log.trace("translated by " + this.transVector + ": " + newPos);
		}

		// Rotation applies only after an angle is known, outside angle initialisation, and while a
		// current local position exists to pivot on.
		if (CompCtrl.getPositionModel().getCurrentLocalPosition() != null && this.globalRotationAngle != 0 && !this.angleInitializationInProgress) {
			// turn truncated position --> globalRotationAngle
			Vector2D lastP = CompCtrl.getPositionModel()
					.getCurrentLocalPosition().asVector2D();
			CorrectedPosition rotatedPos = rotatePosition(lastP,
					this.globalRotationAngle, newPos);
			// The displacement caused by the rotation is folded into transVector.
			this.addDifferenceToTransformVector(newPos, rotatedPos);
			newPos = rotatedPos;
		}
		log.trace("transformed: " + newPos);
		return newPos;
	}

	/**
	 *
	 * @param rCenter rotation center
	 * @param angle rotation angle in degrees
	 * @param p position to rotate
	 * @return rotated position
	 */
	private static CorrectedPosition rotatePosition(Vector2D rCenter,
			double angle, CorrectedPosition p) {
		// Only x and y change. z and the other fields come from the copy of p. The angle is in
		// degrees.
		Vector2D tempP = p.asVector2D();
		Matrix3x3 rotation = Matrix3x3.get2DRotateInstance(
				GeometricToolkit.degreeToRadian(angle), rCenter.x,
				rCenter.y);
		rotation.transform(tempP);
		CorrectedPosition rotatedPos = new CorrectedPosition(p);
		rotatedPos.setXYTo(tempP.x, tempP.y);
		log.trace("rotated position: " + rotatedPos);
		return rotatedPos;
	}

	private double calcCorAngle() {
		double maxAngle = Double.MIN_VALUE;
		double minAngle = Double.MAX_VALUE;
		int numberWallRotations = 0;
		double sumAngles = 0;

		for (int i = 0; i < this.MAX_NUMBER_OF_SAMPLES_AFTER_INITIALISATION; i++) {
			if (this.intAngles[i] != 0) {
				if (this.intAngles[i] > maxAngle) {
					maxAngle = this.intAngles[i];
				}
				if (this.intAngles[i] < minAngle) {
					minAngle = this.intAngles[i];
				}
				numberWallRotations++;
			}
			sumAngles += this.intAngles[i];
		}
		if (numberWallRotations == 3 && (maxAngle - minAngle) <= 10
				&& maxAngle < 25) {
			double meanAngle = sumAngles / 3;
			log.debug("3 wall rotations occurred. minAngle: " + minAngle
					+ " maxAngle: " + maxAngle + " mean angle: " + meanAngle
					+ " array intAngles resetted");
			for (int i = 0; i < this.intAngles.length; i++) {
				this.intAngles[i] = 0;
			}
			this.globalRotation = true;
			this.globalRotationAngle = -meanAngle;
			return meanAngle;
		} else {
			return 0;
		}
	}

	private final Map<Integer, XmlRoom> getRooms() {
		return CompCtrl.getStaticDataModel().getRooms();
	}

	private final Map<Integer, XmlTransition> getTransitions() {
		return CompCtrl.getStaticDataModel().getTransitions();
	}

	/**
	 * returns the room for a given position, using a height tolerance of 1.0
	 *
	 * @param pos the given position
	 * @return the found room
	 */
	private final XmlRoom getRoomByPosition(Vector3D pos) {
		// A height tolerance of 1.0 is passed to the model.
		return CompCtrl.getStaticDataModel().getRoomByPosition(pos, 1.0);
	}

	private final XmlRoom getRoomByPosition(double x, double y, double z) {
		return CompCtrl.getStaticDataModel().getRoomByPosition(x, y, z, 1.0);
	}

	/**
	 * returns an XmlRoom or a transition if a position lies inside of a room or
	 * transition
	 *
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param z
	 *            z position
	 * @return room or transition if found. null otherwise.
	 */
	private XmlEntity detectInside(double x, double y, double z) {

		// This logs on every call, which happens several times per position.
		log.debug("detectInside!");
		// Rooms are checked before transitions. A transition only matches within 1.0 of its height
		// level at (x, y), bounds included. For example, level 3.0 accepts z from 2.0 to 4.0.
		XmlRoom tempRoom = this.getRoomByPosition(x, y, z);

		if (tempRoom != null) {
			return tempRoom;
		} else {

			// detect inside transition
			Iterator<XmlTransition> transitionIt = this.getTransitions()
					.values().iterator();

			while (transitionIt.hasNext()) {
				XmlTransition tmpTrans = transitionIt.next();
				if (tmpTrans.contains(x, y)) {
					double height = tmpTrans.getHeightLevel(x, y);
					boolean heightIntervalMinusOk = z >= height - 1.0 ? true
							: false;
					if (heightIntervalMinusOk
							&& (z <= 1.0 + height ? true : false)) {
						log.debug("found transition: " + tmpTrans.getLabel());
						return tmpTrans;
					}
				}
			}

			return null;
		}
	}

	/**
	 * This is a 2D test that ignores height, and it returns the first containing room in map
	 * iteration order.
	 */
	private XmlRoom roomContainsPos(double x, double y) {
		Iterator<XmlRoom> roomsIt = this.getRooms().values().iterator();
		XmlRoom tempRoom;
		while (roomsIt.hasNext()) {
			tempRoom = roomsIt.next();
			if (tempRoom.contains(x, y)) {
				return tempRoom;
			}
		}
		return null;
	}

	/**
	 * function that applies the the map matching algorithms if necessary.
	 *
	 * @param posToCheck
	 *            position that should be checked
	 * @param lastPos
	 *            last plausible position (map matching applied)
	 * @return the position that has to be checked next
	 */
	private CorrectedPosition improvePlausibility(
			CorrectedPosition posToCheck, CorrectedPosition lastPos) {
		// A copy is worked on so that posToCheck stays the measured point. correctHeavyDrift
		// compares the two.
		CorrectedPosition newCorrectedPos = new CorrectedPosition(posToCheck);

		XmlEntity room = this.detectInside(newCorrectedPos.x,
				newCorrectedPos.y, newCorrectedPos.z);

		if (room != null) {
			// currentRoom == 0 --> algorithm just started
			if (this.currentRoom == 0) {
				this.currentRoom = this.computeRoomId(newCorrectedPos);
			} else {
				if (room.getId() != this.currentRoom) {
					// A room change is accepted only through an existing transition that passes
					// the door test. That test may move newCorrectedPos, so the room is looked up
					// again afterwards.
					if (room.existTransitionToRoom(this.currentRoom)
							&& this.transitionThroughDoor(room,
									newCorrectedPos, lastPos)) {
						log.debug("room transition happened.");
						this.currentRoom = this.computeRoomId(newCorrectedPos);
						log.debug("current room: " + this.currentRoom);
					}

					else if (this.currentRoom == -1) {
						log.debug("correction outside");
						// Outside, the position is pushed out of every room rather than pulled
						// into one.
						this.wallCorrectionOutside(newCorrectedPos, lastPos);
					}

					else {

						// Otherwise the position is pulled back into the current room.
						this.wallCorrection(newCorrectedPos, lastPos);
					}
				}
			}
			this.correctHeavyDrift(posToCheck, newCorrectedPos);
			newCorrectedPos = this.stairCorrection(newCorrectedPos);
		} else {
			// The position is in no room or transition. Leaving is accepted only through a
			// transition to the outside (-1), represented by a temporary room with id -1.
			if (this.currentRoom != 0 && this.currentRoom != -1) {
				XmlRoom tempRoom = new XmlRoom();
				tempRoom.setId(-1);

				if (this.getRooms().get(this.currentRoom)
						.existTransitionToRoom(-1)
						&& this.transitionThroughDoor(tempRoom,
								newCorrectedPos, lastPos)) {
					// the user left the room through a transition to the
					// outside
					this.currentRoom = -1;
				} else {
					this.wallCorrection(newCorrectedPos, lastPos);
				}
			}
			// currentRoom = 0 --> started algorithm
			else {
				// A first position outside every room sets the state to outside.
				this.currentRoom = -1;
			}
			this.correctHeavyDrift(posToCheck, newCorrectedPos);
			newCorrectedPos = this.stairCorrection(newCorrectedPos);
		}
		return newCorrectedPos;
	}

	private CorrectedPosition stairCorrection(
			CorrectedPosition newCorrectedPosition) {
		double sum = 0;
		// The differences telescope to heightChange[0] minus the last slot. For example, 4.1 at
		// the front and 3.0 at the end give a sum of 1.1.
		for (int i = this.heightChange.length - 1; i > 0; i--) {
			sum += this.heightChange[i - 1] - this.heightChange[i];
		}
		log.debug("sum: " + sum);
		// Once the user has left the stair last snapped to, a new stair correction becomes
		// possible.
		if (this.currentArea != this.lastAreaForStairCorrection) {
			this.lastAreaForStairCorrection = 0;
		}
		// Stair correction only runs on a height change of at least 0.8 in either direction.
		if (Math.abs(sum) >= 0.8) {
			log.debug("stair correction necessary");
			XmlArea adjacentStair = this.getStairForStairCorrection(
					newCorrectedPosition, sum);
			if (adjacentStair != null) {
				log.debug("stair correction necessary and stair reachable");
				log.debug("adjacent stair: " + adjacentStair.getLabel());

				// The snap onto a stair happens once per stair area, and the room becomes the
				// stair's parent.
				if (this.lastAreaForStairCorrection == 0) {
					CorrectedPosition tempPos = adjacentStair.getXYPosition(sum);
					if (log.isDebugEnabled()) {
						log.debug("stair for stair correction: "
								+ adjacentStair.getLabel());
						log.debug("tempPos.x: " + tempPos.x + "   tempPos.y: "
								+ tempPos.y);
						log.debug("newCorrectedPosition.x: "
								+ newCorrectedPosition.x
								+ "   newCorrectedPosition.y: "
								+ newCorrectedPosition.y);
					}
					newCorrectedPosition = tempPos;
					log.debug("performed stair correction, stair: "
							+ adjacentStair.getLabel());
					this.lastAreaForStairCorrection = adjacentStair.getId();
					this.currentRoom = adjacentStair.getParent();
				}
			}
		}
		return newCorrectedPosition;
	}

	/**
	 * checks if a transitions through room borders occurs. If transition is
	 * detected it is checked with one of the following methods if the
	 * transition is plausible.
	 *
	 * @param room
	 *            room in which transition occurred.
	 * @param posToCheck
	 *            current position which is checked with algorithm.
	 * @param lastPos
	 *            last position checked and given out by algorithm.
	 * @return true if transition is plausible. false if transition is not
	 *         plausible and corrections is necessary.
	 */
	private Boolean transitionThroughDoor(XmlEntity room,
			CorrectedPosition posToCheck, CorrectedPosition lastPos) {
		Boolean lineTest = false;
		int closestTransition = -1;
		double absMinDist = Double.MAX_VALUE;
		Set<Integer> tempTransitions;

		// For the outside pseudo-room, the current room's transitions are searched instead.
		if (room.getId() != -1) {
			tempTransitions = room.getTransitions();
		} else {
			tempTransitions = this.getRooms().get(this.currentRoom)
					.getTransitions();
		}

		// Only transitions touching roomID are considered. roomID is the current room, or -1 when
		// heading outside.
		int roomID = -1;
		if (this.currentRoom != -1) {
			roomID = this.getRooms().get(this.currentRoom).getId();
		}
		if (room.getId() == -1) {
			roomID = -1;
		}

		Iterator<Integer> transIt = tempTransitions.iterator();

		while (transIt.hasNext()) {
			int transKey = transIt.next();
			XmlTransition tmpTransition = this.getTransitions()
					.get(transKey);
			if (tmpTransition.getRoom1() != roomID
					&& tmpTransition.getRoom2() != roomID) {
				continue;
			}
			// Line test: the step from lastPos to posToCheck crosses the transition.
			if (tmpTransition.getIntersectingSeg(lastPos.x, lastPos.y,
					posToCheck.x, posToCheck.y) != null) {
				lineTest = true;
				log.trace("linetest passed");
			}

			double minDist = tmpTransition.getMinDistance(posToCheck);
			if (minDist < absMinDist) {
				absMinDist = minDist;
				closestTransition = tmpTransition.getId();
			}
		}
		log.debug("absMinDist: " + absMinDist);
		XmlTransition transition = this.getTransitions().get(
				closestTransition);
		double angle = calculateAngle(posToCheck, closestTransition);
		log.debug("Angle between current path and door: " + angle);

		if (lineTest) {
			// Type 1 transitions are accepted on a crossing without any angle test.
			if (transition.getType() == 1) {
				return true;
			}
			// if angle between last position and current one and the door is to
			// big no plausCorrection is
			// possible.
			if (angle > 45 && angle < 135) {
				return true;
			} else {
				return doorCorrection(transition, posToCheck, lastPos);
			}
		} else {

			// A step that crosses no transition but ends within 2.0 of one counts as a near miss.
			// A steep approach (60 to 120 degrees) is moved through the door; otherwise
			// doorCorrection is tried.
			if (absMinDist < 2.0) {

				if (angle > 60 && angle < 120) {
					plausCorrection(closestTransition, room, posToCheck,
							lastPos);
					log.debug("angle: " + angle + "   closestTransition: "
							+ transition.getLabel());
					return true;
				} else {
					return doorCorrection(transition, posToCheck, lastPos);
				}
			}

			else {
				log.debug("linetest failed");
				return false;
			}
		}
	}

	/**
	 * performs a door correction. Door correction is done if line of sight is
	 * interrupted and the linetest before is not passed.
	 *
	 * @param door
	 *            door which is checked and maybe needs correction to be done
	 * @param posToCheck
	 *            position which is checked and needs door correction.
	 * @param lastPos
	 *            last position which is checked and given out by algorithm.
	 */
	private boolean doorCorrection(XmlTransition door,
			CorrectedPosition posToCheck, CorrectedPosition lastPos) {

		double routeLength;
		Vector2D intersectionPoint;
		double distanceToIntersection;
		XmlRoom room = new XmlRoom();
		Line2D line;

		// Outside, there is no room polygon to correct against.
		if (this.currentRoom != -1) {
			room = this.getRooms().get(this.currentRoom);
		} else {
			return false;
		}

		line = room.getIntersectingSeg(posToCheck.x, posToCheck.y,
				lastPos.x, lastPos.y);
		// A step that crosses no wall of the room gives no point to correct from.
		if (line == null) {
			return false;
		}

		intersectionPoint = XmlLine.intersection(line,
				Line2DFactory.newLine(posToCheck.x, posToCheck.y, lastPos.x,
						lastPos.y));

		// determine a line which is orthogonal to the line from intersection
		// point and one endpoint of the door

		Line2D doorLine = door.getLongestSeg();
		// (y2 - y1, x1 - x2) is perpendicular to the door line and has the door's length. The
		// factor scales it to DOOR_CORRECTION_LENGTH. For example, a door from (0, 0) to (2, 0)
		// gives (0, -2), factor 0.25, offset (0, -0.5).
		double vectorX = doorLine.y2() - doorLine.y1();
		double vectorY = doorLine.x1() - doorLine.x2();
		double doorLength = doorLine.length();
		// factor = roomCorrectionLength / doorLength --> --> vectorX * factor,
		// vectorY * factor is a vector with
		// length roomCorrectionLength
		double factor = DOOR_CORRECTION_LENGTH / doorLength;

		Vector2D newPoint = new Vector2D(intersectionPoint.x + factor
				* vectorX, intersectionPoint.y + factor * vectorY);

		log.debug("doorCorrection");
		routeLength = GeometricToolkit.dist2D(posToCheck.x, posToCheck.y,
				lastPos.x, lastPos.y);

		distanceToIntersection = lastPos.dist2D(intersectionPoint);

		// calculate remaining path to complete length of corrected path.
		double missingPercentage = (routeLength - distanceToIntersection)
				/ routeLength;

		Matrix3x3 transform = Matrix3x3.get2DScalingInstance(
				missingPercentage, missingPercentage);

		// new corrected path from intersection point through the door ->
		// calculate length and prolong the path.
		Vector2D currentVector = posToCheck.asVector2D().subtract(
				lastPos.asVector2D());
		transform.transform(currentVector);

		// The offset point on one side is tried first, then the one on the other side. The
		// remaining step is added only if that keeps the point inside the room. posToCheck is
		// modified in place, and false means neither side lies in the room.
		if (room.contains(newPoint)) {
			log.debug("door correction: 1. attempt");
			posToCheck.x = newPoint.x;
			posToCheck.y = newPoint.y;
			newPoint.add(currentVector);
			if (room.contains(newPoint)) {
				posToCheck.x = newPoint.x;
				posToCheck.y = newPoint.y;
			}
		} else {
			Vector2D newPoint1 = new Vector2D(intersectionPoint.x - factor
					* vectorX, intersectionPoint.y - factor * vectorY);
			if (room.contains(newPoint1)) {
				log.debug("door correction: 2. attempt");
				posToCheck.x = newPoint1.x;
				posToCheck.y = newPoint1.y;
				newPoint1.add(currentVector);
				if (room.contains(newPoint1)) {
					posToCheck.x = newPoint1.x;
					posToCheck.y = newPoint1.y;
				}
			} else {
				return false;
			}
		}
		return true;

	}

	/**
	 * calculates the angle between the path from the most recent position to
	 * lastPos and the longest segment of the given transition.
	 *
	 * @param lastPos
	 *            last position checked and given out by algorithm
	 * @param trans
	 *            transition which is possibly passed by the user.
	 * @return the angle in degrees
	 */
	private double calculateAngle(CorrectedPosition lastPos, int trans) {
		XmlTransition transition = this.getTransitions().get(trans);

		// The path runs from the most recent history entry to the given position.
		TimestampedPosition point1 = CompCtrl.getPositionModel()
				.getLocalPosHistory(2).get(0);
		TimestampedPosition point2 = lastPos;
		Line2D path = Line2DFactory.newLine(point1.x, point1.y, point2.x,
				point2.y);
		Line2D line = transition.getLongestSeg();

		double angle = GeometricToolkit.radianToDegree(GeometricToolkit
				.getAngle(path, line));
		// Angles above 180 are folded by subtracting 180, so 200 becomes 20.
		if (angle > 180) {
			angle = angle - 180;
		}
		return angle;
	}

	/**
	 * corrects a position in terms of walking through the door. 1. calculates
	 * the correction vector. 2. transition is assigned to a room 3. next room
	 * is initialised 4. correction of position with correction vector.
	 *
	 * @param transition
	 *            transition that caused force to execute this algorithm.
	 * @param room
	 *            room in which the user currently is.
	 * @param posToCheck
	 *            position which should be checked.
	 * @param lastPos
	 *            last corrected position
	 * @return 0
	 */
	private int plausCorrection(int transition, XmlEntity room,
			CorrectedPosition posToCheck, CorrectedPosition lastPos) {
		log.debug("adjust measurement result with plausCorrection!");
		XmlRoom destRoom;
		XmlEntity tmpRoomWallSearch;

		// correct position:
		XmlTransition tmpTransition = this.getTransitions().get(transition);

		// get correction vector
		destRoom = new XmlRoom(); // destination room is the room
										// different from this.currentRoom
		if (tmpTransition.getRoom1() != this.currentRoom) {
			destRoom = this.getRooms()
					.get(this.getTransitions().get(transition).getRoom1());
		} else if (tmpTransition.getRoom2() != this.currentRoom) {
			destRoom = this.getRooms()
					.get(this.getTransitions().get(transition).getRoom2());
		}

		if (destRoom != null) {
			log.debug("destRoom: " + destRoom.getId());
		}

		Line2D newPath = Line2DFactory.newLine();

		newPath = Line2DFactory.newLine(lastPos.x, lastPos.y, posToCheck.x,
				posToCheck.y);

		if (this.currentRoom != -1) {
			tmpRoomWallSearch = this.getRooms().get(this.currentRoom);
		} else {
			if (room.getId() != -1) {
				tmpRoomWallSearch = room;
			} else {
				// error case, should not happen
				log.error("no room defined for plausibility correction");
				return 0;
			}
		}

		Line2D wall = tmpRoomWallSearch.getIntersectingSeg(newPath);

		if (wall == null) {
			wall = Line2DFactory.newLine();
		}
		Vector2D intersection = XmlLine.intersection(wall, newPath);

		// The correction vector is the part of the step beyond the crossed wall. It is reapplied
		// from the door's barycentre.
		double correctX = posToCheck.x - intersection.x;
		double correctY = posToCheck.y - intersection.y;

		int count = 1;
		Vector2D baryCenter = tmpTransition.getPolyBarycentre();
		// The divisor doubles and is applied cumulatively, so the vector is scaled by 1, 1/2, 1/8,
		// 1/64 and so on. For example, (1, 0) becomes (0.5, 0) and then (0.125, 0). The loop ends
		// when the point lies in destRoom, or outside every room if there is none, or after six tries.
		do {
			correctX = correctX / count;
			correctY = correctY / count;
			count = count * 2;
		} while ((destRoom == null ? this.roomContainsPos(baryCenter.x + correctX,
				baryCenter.y + correctY) != null : !destRoom.contains(baryCenter.x + correctX, baryCenter.y
				+ correctY)) && count <= 32);

		// The position is set even if no try landed inside destRoom.
		posToCheck.x = baryCenter.x + correctX;
		posToCheck.y = baryCenter.y + correctY;

		return 0;
	}

	/**
	 * method for the correction of the user's position if the position isn't
	 * allowed to be in a room
	 *
	 * @param posToCheck
	 *            position that should be checked
	 * @param lastPos
	 *            last plausible position (map matching applied)
	 */
	private void wallCorrection(CorrectedPosition posToCheck,
			CorrectedPosition lastPos) {
		log.debug("entered wallCorrection");
		double distance;
		double[] tempPos = new double[2];
		// Rotation around the last position comes first. The barycentre search is the fallback
		// when no rotation lands inside the room.
		tempPos = wallCorrectionRotation(posToCheck, lastPos);
		if (tempPos == null) {
			tempPos = wallCorrectionBarycentre(posToCheck);
		}

		distance = posToCheck.dist2D(tempPos);
		// The factor 100 logs the distance in centimetres, assuming map units are metres.
		log.debug("Distance of corrected position and measured position: "
				+ 100.0 * distance);

		// A correction of 2.0 or more is replaced by backing off along the walked direction.
		if (distance >= 2) {
			tempPos = this.wallCorrectionOriginalDirection(posToCheck,
					lastPos);
		}

		posToCheck.x = tempPos[0];
		posToCheck.y = tempPos[1];
		// The flag is what correctHeavyDrift counts consecutive wall corrections by.
		posToCheck.wallCorrection = true;
	}

	/**
	 * similar method like wallCorrectionOutside. position is changing starting
	 * from lastpos to toCheck with changed factors and step by step until
	 * position is valid.
	 *
	 * @param toCheck
	 *            position which is checked and needs to be corrected.
	 * @param lastPos
	 *            last plausible position which was given out by algorithm.
	 */
	private double[] wallCorrectionOriginalDirection(
			TimestampedPosition toCheck, TimestampedPosition lastPos) {
		double factor;
		XmlRoom room = this.getRooms().get(this.currentRoom);

		double[] returnPoint = new double[2];
		for (int i = 1; i <= 10; i++) {
			// The factor goes from 0.9 down to 0.0. For example, i = 3 keeps 70% of the step. If
			// no factor lands inside, the result is lastPos itself (factor 0).
			factor = 1 - (double) i / 10.0;
			returnPoint[0] = lastPos.x + (toCheck.x - lastPos.x) * factor;
			returnPoint[1] = lastPos.y + (toCheck.y - lastPos.y) * factor;
			if (room.contains(returnPoint[0], returnPoint[1])) {
				log.debug("performed wall correction original direction with factor: "
						+ factor);
				break;
			}
		}

		return returnPoint;
	}

	/**
	 * method searches a corrected position by rotating the position outside
	 * of the room around the last position. 1. the position is rotated in
	 * positive direction from 0 to 180 degree; the first rotation that lies
	 * inside the room is kept, preferring the one rotated 20 degrees further
	 * if that also lies inside the room.
	 *
	 * 2. the same is done in negative direction.
	 *
	 * 3. of the two positions found, the one with the smaller angle is
	 * chosen.
	 *
	 * @param toCheck
	 *            position which has to be checked.
	 * @param lastPos
	 *            last corrected and plausible position.
	 * @return the corrected coordinates, or null if no rotation lies inside
	 *         the room
	 */
	private double[] wallCorrectionRotation(TimestampedPosition toCheck,
			TimestampedPosition lastPos) {
		Matrix3x3 rotation = new Matrix3x3();
		Vector2D posToCheck = toCheck.asVector2D();

		Vector2D tempPos = new Vector2D();
		Vector2D newPos1 = null;
		Vector2D newPos2 = null;
		int newPos1Angle = Integer.MAX_VALUE;
		int newPos2Angle = Integer.MAX_VALUE;
		XmlRoom room = this.getRooms().get(this.currentRoom);

		double[] returnPos = new double[2];

		// Both directions are tried at each whole degree. Per direction, the first angle inside
		// the room is kept, and the point 20 degrees further replaces it if that is also inside.
		for (int angle = 0; angle <= 180; angle++) {
			// rotate posToCheck from 0 to 180 from last position in
			// positive direction
			rotation.setTo2DRotation(
					GeometricToolkit.degreeToRadian(angle),
					lastPos.x, lastPos.y);
			tempPos = rotation.transform(posToCheck, tempPos);
			if (room != null && newPos1 == null && room.contains(tempPos)) // if
																			// inside
																			// of
																			// room
			{ // test shifted position
				newPos1Angle = angle;
				newPos1 = new Vector2D(tempPos);
				rotation.setTo2DRotation(
						GeometricToolkit.degreeToRadian(angle + 20),
						lastPos.x, lastPos.y);
				tempPos = rotation.transform(posToCheck, tempPos);
				if (room.contains(tempPos)) {
					newPos1Angle = angle;
					newPos1 = new Vector2D(tempPos);
				} // if
				log.debug("angle newPos1 = " + angle);
			} // if

			rotation.setTo2DRotation(
					GeometricToolkit.degreeToRadian(-angle),
					lastPos.x, lastPos.y);
			tempPos = rotation.transform(posToCheck, tempPos);

			if (room != null && newPos2 == null && room.contains(tempPos)) {
				newPos2Angle = angle;
				newPos2 = new Vector2D(tempPos);
				rotation.setTo2DRotation(
						GeometricToolkit.degreeToRadian(-angle - 20),
						lastPos.x, lastPos.y);
				tempPos = rotation.transform(posToCheck, tempPos);
				if (room.contains(tempPos)) {
					newPos2Angle = angle;
					newPos2 = new Vector2D(tempPos);
				}
				log.debug("angle newPos2 = " + angle);
			}
		} // for

		if (newPos1 == null && newPos2 == null) {
			returnPos = null;
		} else {
			// The positive direction wins only with a strictly smaller angle. Ties go to the
			// negative direction.
			if (newPos1 != null && newPos1Angle < newPos2Angle) {
				returnPos[0] = newPos1.x;
				returnPos[1] = newPos1.y;
				log.debug("wall correction rotation angle: " + newPos1Angle);
			} else {
				returnPos[0] = newPos2.x;
				returnPos[1] = newPos2.y;
				log.debug("wall correction rotation angle: " + newPos2Angle);
			}
			if (!this.globalRotation) {
				this.detectGlobalAngleError(toCheck, lastPos);
			}
		}
		return returnPos;
	}

	private void detectGlobalAngleError(TimestampedPosition toCheck,
			TimestampedPosition lastPos) {
		Vector2D lastP = CompCtrl.getPositionModel()
				.getCurrentLocalPosition().asVector2D();
		XmlEntity tmpRoomWallSearch = this.getRooms()
				.get(this.currentRoom);
		Line2D wall = tmpRoomWallSearch.getIntersectingSeg(toCheck.x,
				toCheck.y, lastPos.x, lastPos.y);
		Line2D path = Line2DFactory.newLine(toCheck.x, toCheck.y,
				lastP.x, lastP.y);
		double angle = GeometricToolkit.radianToDegree(GeometricToolkit
				.getAngle(wall, path));

		if (angle >= 90) {
			angle = angle - 90;
		} else {
			if (angle <= -90) {
				angle = angle + 90;
			}
		}
		this.intAngles[0] = angle;
		log.debug("intersecting angle between wall and trajectory: "
				+ angle);
	}

	private void wallCorrectionOutside(CorrectedPosition posToCheck,
			CorrectedPosition lastPos) {
		int[] twoCases = new int[2];
		twoCases[0] = -1;
		twoCases[1] = 1;
		int counter = 1;
		double[] tempPosXConst = new double[2];
		double[] tempPosYConst = new double[2];
		double[] posXConst = { -1, -1 };
		double[] posYConst = { -1, -1 };
		boolean XConstSet = false;
		boolean YConstSet = false;

		double stepSize = 0.01;
		tempPosXConst[0] = posToCheck.x;
		tempPosYConst[1] = posToCheck.y;

		// Up to 1000 steps of 0.01 on each side, along a vertical line through the point (x fixed)
		// and a horizontal one (y fixed). A candidate counts only if it and four neighbours offset
		// by distanceToWall * stepSize (0.005) lie in no room. All 1000 steps always run.
		do {
			for (int i = 0; i <= 1; i++) {
				tempPosXConst[1] = posToCheck.y + twoCases[i] * counter
						* stepSize;
				tempPosYConst[0] = posToCheck.x + twoCases[i] * counter
						* stepSize;
				boolean cond1 = this.roomContainsPos(tempPosXConst[0],
						tempPosXConst[1]) == null;
				boolean cond2 = this.roomContainsPos(tempPosXConst[0],
						tempPosXConst[1] + this.distanceToWall * stepSize
								* twoCases[i]) == null;
				boolean cond3 = this.roomContainsPos(tempPosXConst[0],
						tempPosXConst[1] - this.distanceToWall * stepSize
								* twoCases[i]) == null;
				boolean cond4 = this.roomContainsPos(tempPosXConst[0]
						+ this.distanceToWall * stepSize * twoCases[i],
						tempPosXConst[1]) == null;
				boolean cond5 = this.roomContainsPos(tempPosXConst[0]
						- this.distanceToWall * stepSize * twoCases[i],
						tempPosXConst[1]) == null;

				if (!XConstSet
						&& cond1
						&& cond2
						&& cond3
						&& cond4 && cond5) {
					XConstSet = true;
					posXConst[0] = tempPosXConst[0];
					posXConst[1] = tempPosXConst[1];
				}

				cond1 = this.roomContainsPos(tempPosYConst[0],
						tempPosYConst[1]) == null;
				cond2 = this.roomContainsPos(tempPosYConst[0], tempPosYConst[1]
						+ this.distanceToWall * stepSize * twoCases[i]) == null;
				cond3 = this.roomContainsPos(tempPosYConst[0], tempPosYConst[1]
						- this.distanceToWall * stepSize * twoCases[i]) == null;
				cond4 = this.roomContainsPos(tempPosYConst[0]
						+ this.distanceToWall * stepSize * twoCases[i],
						tempPosYConst[1]) == null;

				cond5 = this.roomContainsPos(tempPosYConst[0]
						- this.distanceToWall * stepSize * twoCases[i],
						tempPosYConst[1]) == null;

				if (!YConstSet
						&& cond1
						&& cond2
						&& cond3
						&& cond4 && cond5) {
					YConstSet = true;
					posYConst[0] = tempPosYConst[0];
					posYConst[1] = tempPosYConst[1];
				}
			}

			counter++;
		} while (counter <= 1000);

		// comparison of distances and set of most accurate position
		double distanceXConst = posToCheck.dist2D(posXConst);
		double distanceYConst = posToCheck.dist2D(posYConst);
		log.debug("distanceXConst = " + distanceXConst
				+ " m\t\tdistanceYConst = " + distanceYConst + " m");

		// The candidate nearer to the measured point wins, and an axis without a hit is never
		// chosen. Without any hit, (-1, -1) remains, the value addPosition treats as needing a user reset.
		if (XConstSet && (!YConstSet || distanceXConst <= distanceYConst)) {
			posToCheck.x = posXConst[0];
			posToCheck.y = posXConst[1];
		} else {
			posToCheck.x = posYConst[0];
			posToCheck.y = posYConst[1];
		}

	}

	/**
	 * wall correction method that fits the distance between center of gravity
	 * of the room and the position that needs to be checked.
	 *
	 * @param posToCheck
	 *            position that should be checked
	 * @return the best position that could be found
	 */
	private double[] wallCorrectionBarycentre(CorrectedPosition posToCheck) {
		log.debug("wallCorrectionBarycentre");
		Vector2D barycenter = this.getRooms()
				.get(this.currentRoom).getPolyBarycentre();
		Vector2D posVector = posToCheck.asVector2D().subtract(barycenter);
		double distance = posToCheck.dist2D(barycenter);
		Vector2D tempPos = new Vector2D(-1, -1);
		double factor = 1.0;
		// Each counter step moves the point 0.01 along the line from the barycentre. For example,
		// a distance of 5 gives a step of 0.002 in the factor.
		double step = 1.0 / (100.0 * distance);
		int counter = 1;
		int[] twoCases = new int[2];
		twoCases[0] = -1;
		twoCases[1] = 1;

		do {
			for (int i = 0; i <= 1; i++) {
				// The point is moved outward and inward alternately, and the first one inside the
				// room wins.
				double tempFactor = factor + twoCases[i] * (counter * step);
				tempPos = posVector.createScaled(tempFactor).add(barycenter);
				if (this.getRooms().get(this.currentRoom)
						.contains(tempPos)) {
					// On a hit, the point is pushed distanceToWall steps (0.005) further in the
					// same direction.
					tempFactor = factor + twoCases[i]
							* ((counter + this.distanceToWall) * step);
					tempPos = posVector.createScaled(tempFactor)
							.add(barycenter);
					return new double[] { tempPos.x, tempPos.y };
				}
			}
			counter++;
		} while (counter <= 10000);
		// Without a hit after 10000 steps each way, the last point tried is returned.
		return new double[] { tempPos.x, tempPos.y };
	}

	/**
	 * function that detects if a heavy drift occurred. In this case the the map
	 * matching position is jumping to a new position if all positions in the
	 * room would only cause a minimal error. A heavy drift is detected, if 3
	 * wall corrections in a row occur and the accumulated distance between the
	 * displayed and the calculated positions is at least three meters. If the
	 * uncorrected position is not plausible, a rotation into a neighbouring
	 * room is tried with correctHeavyDriftRotation.
	 *
	 * @param posToCheck
	 *            position which has been checked.
	 * @param newCorrectedPos
	 *            position which was corrected by algorithms.
	 */
	private void correctHeavyDrift(CorrectedPosition posToCheck,
			CorrectedPosition newCorrectedPos) {
		double distance = newCorrectedPos.dist2D(posToCheck);
		// Any position without a wall correction ends the streak and clears the accumulators.
		if (!newCorrectedPos.wallCorrection) {
			// reseting drift correction values
			this.driftCorrection[0] = 0;
			this.driftCorrection[1] = 0;
			this.NumberOfWallCorrections = 0;
			this.distanceToDisplayedPos = 0;
		} else {
			this.NumberOfWallCorrections++;
			// correction value in direction x.
			this.driftCorrection[0] += newCorrectedPos.x - posToCheck.x;
			// correction value in direction y.
			this.driftCorrection[1] += newCorrectedPos.y - posToCheck.y;
			this.distanceToDisplayedPos += distance;
			// Heavy drift means three consecutive wall corrections whose corrections add up to at
			// least 3.0.
			if (this.NumberOfWallCorrections == 3
					&& this.distanceToDisplayedPos >= 3) {
				// Undoing the accumulated corrections gives where the uncorrected track would be.
				// Its z is taken from the current local position.
				TimestampedPosition pos = new TimestampedPosition(0,
						newCorrectedPos.x - this.driftCorrection[0],
						newCorrectedPos.y - this.driftCorrection[1], 0);
				pos.z = CompCtrl.getPositionModel()
						.getCurrentLocalPosition().z;
				XmlRoom tempRoom = this.getRoomByPosition(pos);
				log.debug("numberOfWallCorrections = 3");
				log.debug("currentRoom = " + this.currentRoom);
				boolean cond = false;
				// The jump is accepted if that point is in the current room, in a room with a
				// transition to it, or outside with a transition to the outside.
				if (tempRoom == null) {
					cond = this.getRooms().get(this.currentRoom)
							.existTransitionToRoom(-1);
					if (this.currentRoom == -1) {
						cond = true;
					}
				} else if (tempRoom.getId() == this.currentRoom) {
					cond = true;
					log.debug("tempRoom = currentRoom");
				} else {
					cond = tempRoom.existTransitionToRoom(this.currentRoom);
				}
				if (cond) {
					newCorrectedPos.x = newCorrectedPos.x
							- this.driftCorrection[0];
					newCorrectedPos.y = newCorrectedPos.y
							- this.driftCorrection[1];
					this.currentRoom = tempRoom != null ? tempRoom.getId() : -1;
					log.debug("performed heavy drift correction");
				} else {
					// try to correct the drift with a rotation
					List<TimestampedPosition> history = CompCtrl
							.getPositionModel().getLocalPosHistory(3);
					// Otherwise a rotation is tried, pivoting on the third newest history entry.
					if (history.size() >= 3) {
						double[] coordinates = this
								.correctHeavyDriftRotation(pos, history.get(2));
						if (coordinates != null) {
							newCorrectedPos.x = coordinates[0];
							newCorrectedPos.y = coordinates[1];
						}
					}
				}
				// The counters are cleared after every attempt, successful or not.
				this.NumberOfWallCorrections = 0;
				this.distanceToDisplayedPos = 0;
				this.driftCorrection[0] = 0;
				this.driftCorrection[1] = 0;
			}
		}
	}

	/**
	 * corrects heavy drift. This algorithms is started if method
	 * correctHeavyDrift does not perform a correction. The position is rotated
	 * around newCorrectedPosition from zero to 90 degree in both directions.
	 * Only rooms other than the current one which have a transition to the
	 * current room are regarded. For each direction the first such room is
	 * kept, preferring the position rotated five degrees further if it lies in
	 * the same room; the corrected position is the one with the smaller angle.
	 *
	 *
	 * @param pos position which should be checked
	 * @param newCorrectedPosition center of the rotation
	 * @return the corrected coordinates, or null if no suitable room was found
	 */
	private double[] correctHeavyDriftRotation(TimestampedPosition pos,
			TimestampedPosition newCorrectedPosition) {
		log.debug("entered correctHevayDriftRotation, distance to displayed position: "
				+ this.distanceToDisplayedPos);
		Matrix3x3 rotation = new Matrix3x3();
		Vector2D posToCheck = pos.asVector2D();
		Vector2D tempPos = new Vector2D();
		Vector2D newPos1 = null;
		Vector2D newPos2 = null;
		int newPos1Angle = Integer.MAX_VALUE;
		int newPos2Angle = Integer.MAX_VALUE;

		XmlRoom room1 = new XmlRoom();
		XmlRoom room2 = new XmlRoom();
		XmlRoom tempRoom = null;

		double[] returnPos = new double[2];

		// Both directions are tried at each degree up to 90. Only rooms other than the current one
		// that have a transition to it count, and the point 5 degrees further replaces the first
		// hit if it is in the same room. Ties go to the negative direction.
		for (int angle = 0; angle <= 90; angle++) {
			// rotate posToCheck from 0 to 90 around newCorrectedPosition in
			// positive direction
			rotation.setTo2DRotation(
					GeometricToolkit.degreeToRadian(angle),
					newCorrectedPosition.x, newCorrectedPosition.y);
			tempPos = rotation.transform(posToCheck, tempPos);

			TimestampedPosition tempPos2 = new TimestampedPosition(0,
					tempPos.x, tempPos.y, CompCtrl.getPositionModel()
							.getCurrentLocalPosition().z);
			tempRoom = this.getRoomByPosition(tempPos2);
			String room;
			if (tempRoom == null) {
				room = "null";
			} else {
				room = tempRoom.getLabel();
			}
			log.debug(angle + " \ufffd    " + room);

			// if inside of room and room existTransitionToRoom --> current room
			if (tempRoom != null && newPos1 == null
					&& tempRoom.existTransitionToRoom(this.currentRoom)
					&& tempRoom.getId() != this.currentRoom) {
				log.debug("tempRoom 1: " + tempRoom.getLabel() + " angle: "
						+ angle);
				newPos1Angle = angle;
				newPos1 = new Vector2D(tempPos);
				room1 = tempRoom;
				rotation.setTo2DRotation(
						GeometricToolkit.degreeToRadian(angle + 5),
						newCorrectedPosition.x, newCorrectedPosition.y);
				tempPos = rotation.transform(posToCheck, tempPos);

				if (tempRoom.contains(tempPos)) {
					newPos1Angle = angle;
					newPos1 = new Vector2D(tempPos);
				}
				log.debug("angle newPos1 = " + angle);
			}

			rotation.setTo2DRotation(
					GeometricToolkit.degreeToRadian(-angle),
					newCorrectedPosition.x, newCorrectedPosition.y);
			tempPos = rotation.transform(posToCheck, tempPos);

			TimestampedPosition tempPos21 = new TimestampedPosition(0,
					tempPos.x, tempPos.y, CompCtrl.getPositionModel()
							.getCurrentLocalPosition().z);
			tempRoom = this.getRoomByPosition(tempPos21);

			if (tempRoom != null && newPos2 == null
					&& tempRoom.existTransitionToRoom(this.currentRoom)
					&& tempRoom.getId() != this.currentRoom) {
				log.debug("tempRoom 2: " + tempRoom.getLabel() + " angle: "
						+ angle);
				newPos2Angle = angle;
				newPos2 = new Vector2D(tempPos);
				room2 = tempRoom;
				rotation.setTo2DRotation(
						GeometricToolkit.degreeToRadian(-angle - 5),
						newCorrectedPosition.x, newCorrectedPosition.y);
				tempPos = rotation.transform(posToCheck, tempPos);
				if (tempRoom.contains(tempPos)) {
					newPos2Angle = angle;
					newPos2 = new Vector2D(tempPos);
				}
				log.debug("angle newPos2 = " + angle);
			}
		}

		if (newPos1 == null && newPos2 == null) {
			log.debug("newPos1 and newPos2 = null " + tempRoom);
			returnPos = null;
		} else if (newPos1Angle < newPos2Angle) {
			returnPos[0] = newPos1.x;
			returnPos[1] = newPos1.y;
			// The room is switched as a side effect of choosing the position.
			this.currentRoom = room1.getId();
			log.debug("correctHeavyDriftRotation neg angle: " + newPos1Angle
					+ " new room: "
					+ this.getRooms().get(this.currentRoom).getLabel()
					+ "   distance to displayed position: "
					+ this.distanceToDisplayedPos);
			log.debug("distance to displyed Position: "
					+ this.distanceToDisplayedPos);
		} else {
			returnPos[0] = newPos2.x;
			returnPos[1] = newPos2.y;
			this.currentRoom = room2.getId();
			log.debug("correctHeavyDriftRotation pos angle: " + newPos2Angle
					+ " new room: "
					+ this.getRooms().get(this.currentRoom).getLabel()
					+ "   distance to displayed position: "
					+ this.distanceToDisplayedPos);
			log.debug(this.distanceToDisplayedPos);
		}
		return returnPos;
	}

	/**
	 * function for calculating the {@code z} component of the corrected position
	 *
	 * @param correctedPos the corrected position {@code (x, y)} is used to compute the {@code z} component.
	 */
	private void calculateHeight(CorrectedPosition correctedPos) {
		// Outside, the model's freespace level is used as the height.
		if (this.currentRoom == -1) {
			// outside -- there are no floor elevation data available
			// we assume the height is the same outside
			double level = CompCtrl.getStaticDataModel().getFreespaceLevel();
			correctedPos.z = level;
		} else {
			XmlRoom tmpRoom = this.getRooms().get(this.currentRoom);
			correctedPos.z = tmpRoom.getHeightLevel(correctedPos.x,
					correctedPos.y);
		}
	}

	/**
	 * function that sets the currentArea field according to the user's
	 * position.
	 *
	 * @param pos user's current position
	 */
	private void setCurrentArea(CorrectedPosition pos) {
		if (this.currentRoom == -1
				|| this.currentRoom == 0) {
			return;
		}

		XmlRoom room = this.getRooms().get(this.currentRoom);

		// If no area contains the position, currentArea keeps its previous value.
		for (XmlArea area : room.getContainedAreas().values()) {

			if (area.contains(pos.x, pos.y)) {

				// Entering a new area that is not a stair refills the height buffer with the raw
				// z, so climbing accumulated on a stair no longer triggers stair correction.
				if (area.getId()!= this.currentArea) { // area of position changed
					this.changedArea = true;
					if (area.getType() != 1) {
						for (int i = 0; i < this.heightChange.length; i++) {
							this.heightChange[i] = this.originalPosZ;
						}
					}

				}
				else {
					this.changedArea = false;
				}
				this.currentArea = area.getId();
			}
		}
	}

	@Override
	public void setOriginTo(double x, double y, double z) {
		// the raw position (0, 0, 0) becomes (x, y, z)
		this.transVector = new Vector3D(x, y, z);
		this.positionIsMapRelated = true;
		log.debug("set origin to: " + this.transVector);
	}

	@Override
	public void setCurrentPosition2D(double x, double y) {
		this.setCurrentPositionAndTime(null, x, y, null);
	}

	@Override
	public void setCurrentPosition(double x, double y, double z) {
		this.setCurrentPositionAndTime(null, x, y, z);
	}

	/**
	 * Reset the current position of the user and the current position delivered
	 * by inertial navigation
	 *
	 * @param timestamp timestamp of the corrected position. Set to null
	 *            for using the inertial position timestamp.
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate, set to null for keeping the z value of the
	 *          position being corrected
	 */
	private void setCurrentPositionAndTime(Double timestamp, double x,
			double y, Double z) {
		CorrectedPosition toCorrectPos;

		// we always wipe out the last corrected position. If the user's last
		// messed up position is available, use its timestamp.
		// the idea is that after a position reset, the user expects positions
		// to be calculated starting from his last position from inertial
		// navigation before the reset. Thus, we correct the error in the last
		// position directly by replacing it
		if (this.inaccuratePos != null) {
			toCorrectPos = this.inaccuratePos;
		} else {
			toCorrectPos = this.currentPos;
		}

		if (toCorrectPos == null) {
			// no current position available; we cannot make out a
			// transformation

			log.debug("no position available to reset, assume it is (0, 0, 0) at time 0");
			toCorrectPos = new CorrectedPosition();

			// we have to explicitly set the timestamp, otherwise we would use
			// an incorrect eligible timestamp 0.001
			timestamp = 0.0;
		}

		double usedTimestamp;
		if (timestamp != null) {
			usedTimestamp = timestamp;
		} else {
			// Adding 0.001 keeps the reset position newer than the one it replaces.
			usedTimestamp = toCorrectPos.timestamp + 0.001;
		}

		double d = z != null ? z : toCorrectPos.z;

		this.currentPos = new CorrectedPosition(usedTimestamp, x, y, d);

		// Rooms are tried first, then transitions mapped to their room1, and otherwise the
		// position counts as outside (-1).
		this.currentRoom = computeRoomId(this.currentPos);
		log.debug("currentRoom: " + this.currentRoom);
		this.currentPos.setRoomID(this.currentRoom);

		this.forwardNewPosition(this.currentPos, null);

		// after the position has been reset, the user expects his current
		// position (from sensor data) to become the current position p2 if m2
		// has been his current position; this means that from now on, also every
		// position p1 shall be transformed to p2: (p1 - m2 + p2)
		this.addDifferenceToTransformVector(toCorrectPos, this.currentPos);

		// Clearing this resumes map matching in addPosition.
		this.inaccuratePos = null;

		this.positionIsMapRelated = true;

		log.debug("position reset");
	}

	// applies a mathematical transform so that "erroneous" becomes "corrected".
	// currently just considers the position
	private void addDifferenceToTransformVector(Vector3D erroneous,
			Vector3D corrected) {
		Vector3D delta = corrected.createSubtracted(erroneous);
		// transVector is changed in place, z included.
		this.transVector.add(delta);
	}

	private int computeRoomId(CorrectedPosition pos) {
		int id;

		XmlEntity tmpRoom = this.getRoomByPosition(pos);
		if (tmpRoom != null) {
			id = (((XmlRoom) tmpRoom).getId());
		} else {
			tmpRoom = this.detectInside(pos.x, pos.y, pos.z);
			if (tmpRoom == null) {
				id = -1;
			} else {
				id = ((XmlTransition) tmpRoom).getRoom1();
			}
		}
		return id;
	}

	@Override
	public double resetToPreviousRoom(double distanceBackInLastRoom) {
		// History is ordered newest first.
		ArrayList<TimestampedPosition> posHistory = CompCtrl.getPositionModel().getLocalPosHistory(100);
		Vector3D currentPos = CompCtrl.getPositionModel().getCurrentLocalPosition();
		XmlRoom currentRoom;
		if (currentPos != null) {
			currentRoom = getRoomByPosition(currentPos);
		} else {
			currentRoom = null;
		}
		double distance = -1.0;

		Iterator<TimestampedPosition> posIt = posHistory.iterator();
		while (posIt.hasNext()) {
			TimestampedPosition testPos = posIt.next();
			// && binds tighter than ||. A position qualifies if it lies in another room than the
			// current one, or, when the current room is unknown, if it has any room id other than
			// -1.
			if (currentRoom != null && testPos.getRoomID() != currentRoom.getId()
					|| currentRoom == null && testPos.getRoomID() != -1) {
				// last position in another room

				// search way through the old room.
				// Note that the last position in the old room may be a position
				// from another room, like the outside,
				// which we want to "cut off"

				//testPos: last position in another room
				//resetPos: resulting position in the old room that the user is sent to
				//olderPos: preliminary last position of the user. This position can change since we may need further positions to get points with correct distances
				TimestampedPosition resetPos = testPos;
				distance = 0.0;
				// Walk further back while positions stay in that room, until more than
				// distanceBackInLastRoom has been covered.
				while (posIt.hasNext() && distance <= distanceBackInLastRoom) {
					TimestampedPosition olderPos = posIt.next();
					if (olderPos.getRoomID() != resetPos.getRoomID()) {
						// olderPos is already outside, use resetPos instead
						break;
					}
					distance += olderPos.dist2D(resetPos);
					// try the next older pos
					resetPos = olderPos;
				}

				double tDelta = 0.001;
				// The timestamp is set just after the newest history entry, so the reset position
				// sorts as the latest.
				double time = posHistory.get(0).timestamp + tDelta;
				setCurrentPositionAndTime(time, resetPos.x, resetPos.y, null);

				if (resetPos.getRoomID() != -1) {
					log.debug("repositioning to room " + getRooms().get(resetPos.getRoomID()).getLabel());
				}

				return distance;
			}
		}
		// -1.0 means the history holds no position from another room and nothing was changed.
		return distance;
	}

	@Override
	public List<XmlRoom> getAdjoiningRooms() {
		List<XmlRoom> adjRooms = new ArrayList<XmlRoom>();
		TimestampedPosition pos = CompCtrl.getPositionModel().getCurrentLocalPosition();
		XmlRoom currentRoom = this.getRoomByPosition(pos);
		if (currentRoom != null) {
			Set<Integer> adjRoomIds = currentRoom.getAdjacentRooms().keySet();
			Iterator<Integer> roomsIt = adjRoomIds.iterator();

			while (roomsIt.hasNext()) {
				Integer roomKey = roomsIt.next();
				XmlRoom room = this.getRooms().get(roomKey);
				adjRooms.add(room);
			}
		}
		return adjRooms;
	}

	@Override
	public void goToRoomCenter() {
		XmlRoom currentRoom = this.getRoomByPosition(CompCtrl.getPositionModel().getCurrentLocalPosition());
		if (currentRoom != null) {
			Vector2D baryCenter = currentRoom.getPolyBarycentre();
			setCurrentPositionAndTime(null, baryCenter.x, baryCenter.y, null);
			log.debug("repositioning to the centre of room " + currentRoom.getLabel());
		}
		else {
			log.warn("user is not inside a room (door frame?) and hence cannot be repositioned to the room center");
		}
	}

	@Override
	public void goBackOnCoveredRoute(int routeLength) {
		TimestampedPosition currentPos = CompCtrl.getPositionModel().getCurrentLocalPosition();
		// get last positions and go back routeLength m on the line connecting
		// the last points.
		// this may be problematic if the
		// user turned, but in that case, our movement prediction is not very
		// reliable anyway!
		ArrayList<TimestampedPosition> positionHistory = CompCtrl.getPositionModel().getLocalPosHistory(100);
		Iterator<TimestampedPosition> posIt = positionHistory.iterator();
		double distance = 0.0;
		TimestampedPosition olderPos = currentPos;
		TimestampedPosition newerPos = currentPos;
		// The loop walks back through history until the summed step lengths reach routeLength.
		while (posIt.hasNext() && distance < routeLength) {
			olderPos = newerPos;
			newerPos = posIt.next();
			distance += olderPos.dist2D(newerPos);
		}
		// now olderPos is just about to be too old to fulfill the route length,
		// and newerPos is new enough
		double missingFactor = (routeLength - currentPos.dist2D(olderPos))
				/ olderPos.dist2D(newerPos);
		// assume that between two positions, the movement occurs in a line, so
		// we can interpolate
		Vector3D newPos = newerPos.createSubtracted(olderPos).scale(missingFactor).add(olderPos);
		setCurrentPositionAndTime(null, newPos.x, newPos.y, null);

		log.debug("walked back " + routeLength + "m, line of sight: "
				+ currentPos.dist2D(newPos) + "m");
	}

	@Override
	public List<XmlTransition> getAlternativeTransitions(double radius) {
		List<XmlTransition> alternatives = new ArrayList<XmlTransition>();
		ArrayList<TimestampedPosition> posHistory = CompCtrl.getPositionModel().getLocalPosHistory(100);
		XmlRoom currentRoom = this.getRoomByPosition(CompCtrl.getPositionModel().getCurrentLocalPosition());
		Iterator<TimestampedPosition> posIt = posHistory.iterator();
		// The doors within radius of the newest position that lies in another room are returned,
		// or an empty list if the history has none.
		while (posIt.hasNext()) {
			TimestampedPosition pos = posIt.next();
			if (currentRoom != null ? pos.getRoomID() != currentRoom.getId() : pos.getRoomID() != -1) {
				alternatives = CompCtrl.getStaticDataModel().getSurroundingDoors(pos, radius, 0, true);
				break;
			}
		}
		return alternatives;
	}

	@Override
	public void changeUsedTransition(XmlTransition chosenDoor) {
		XmlRoom currentRoom = this.getRoomByPosition(CompCtrl.getPositionModel().getCurrentLocalPosition());
		ArrayList<TimestampedPosition> posHistory = CompCtrl.getPositionModel().getLocalPosHistory(100);

		// get last position before we were in the current room
		// and current position
		TimestampedPosition pos1 = CompCtrl.getPositionModel().getCurrentLocalPosition();
		TimestampedPosition pos2 = pos1;
		Iterator<TimestampedPosition> posIt = posHistory.iterator();
		// pos1 ends as the oldest position still in the current room, and pos2 as the first
		// position outside it.
		while (posIt.hasNext()) {
			pos2 = posIt.next();
			if (pos2.getRoomID() != currentRoom.getId()) {
				break;
			}
			pos1 = pos2;
		}

		// compute a new position

		Vector2D newPos = new Vector2D();
		XmlRoom lastRoom = this.getRoomByPosition(pos2);
		int lastRoomId = lastRoom != null ? lastRoom.getId() : -1;

		Set<Integer> transitions = currentRoom.getTransitions();
		// get all transitions between the current room and the last room.
		ArrayList<XmlTransition> possibleDoors = new ArrayList<XmlTransition>();
		Iterator<Integer> transitionsIt = transitions.iterator();
		while (transitionsIt.hasNext()) {
			int transitionKey = transitionsIt.next();
			XmlTransition transition = this.getTransitions()
					.get(transitionKey);
			if ((transition.getRoom1() == currentRoom.getId() && transition
					.getRoom2() == lastRoomId)
					|| (transition.getRoom1() == lastRoomId && transition
							.getRoom2() == currentRoom.getId())) {
				possibleDoors.add(transition);
			}
		}

		XmlTransition usedDoor = null;

		// get the used door somehow - if there is only one door, of course this
		// one, but with more than 1 available, we have to check out which one
		// was actually used
		if (possibleDoors.size() == 1) {
			usedDoor = (possibleDoors.get(0));
		} else {
			Iterator<XmlTransition> transitionsIt1 = possibleDoors.iterator();
			while (transitionsIt1.hasNext()) {
				XmlTransition transition = transitionsIt1.next();
				Line2D intersectingLine = transition.getIntersectingSeg(
						pos2.x, pos2.y, pos1.x, pos1.y);
				if (intersectingLine != null) {
					log.debug("intersection point != null");
					usedDoor = transition;
				}
			}
		}

		if (usedDoor == null) {
			double minDist = Double.MAX_VALUE;
			Line2D intersectingLine = currentRoom.getIntersectingSeg(pos2.x,
					pos2.y, pos1.x, pos1.y);
			Vector2D intersectionPoint = XmlLine.intersection(
					intersectingLine,
					Line2DFactory.newLine(pos2.x, pos2.y, pos1.x, pos1.y));
			log.debug("minDist: " + minDist);
			Iterator<XmlTransition> transitionsIt1 = possibleDoors.iterator();
			while (transitionsIt1.hasNext()) {
				XmlTransition transition = transitionsIt1.next();
				if (transition.getMinDistance(intersectionPoint.x,
						intersectionPoint.y) < minDist) {
					minDist = transition.getMinDistance(
							intersectionPoint.x, intersectionPoint.y);
					usedDoor = transition;
				}
			}
		}

		log.debug("used door: " + usedDoor.getLabel());
		// The current offset from the used door is carried over to the chosen door.
		double vectorX = CompCtrl.getPositionModel()
				.getCurrentLocalPosition().x
				- usedDoor.getPolyBarycentre().x;
		double vectorY = CompCtrl.getPositionModel()
				.getCurrentLocalPosition().y
				- usedDoor.getPolyBarycentre().y;

		XmlRoom newRoom;

		// If the chosen door touches the current room the user stays in it. Otherwise the target
		// is that door's room other than the last room.
		if (chosenDoor.getRoom1() == currentRoom.getId()
				|| chosenDoor.getRoom2() == currentRoom.getId()) {
			newRoom = currentRoom;
		} else {
			if (this.getRooms().get(chosenDoor.getRoom1()).getId() != lastRoomId) {
				newRoom = this.getRooms().get(chosenDoor.getRoom1());
			} else {
				newRoom = this.getRooms().get(chosenDoor.getRoom2());
			}
		}

		newPos.x = chosenDoor.getPolyBarycentre().x + vectorX;
		newPos.y = chosenDoor.getPolyBarycentre().y + vectorY;

		// The candidates are tried in this order: +offset, -offset, and then a point along the
		// line from the door to the new room's barycentre at the same distance, on either side. If
		// all land in another room, the current position is kept. Room lookups use z = 0.0.
		XmlRoom tempRoom = this.getRoomByPosition(newPos.x, newPos.y, 0.0);
		if (tempRoom != null && tempRoom.getId() != newRoom.getId()) {
			newPos.x = chosenDoor.getPolyBarycentre().x - vectorX;
			newPos.y = chosenDoor.getPolyBarycentre().y - vectorY;
			tempRoom = this.getRoomByPosition(newPos.x, newPos.y, 0.0);
			if (tempRoom != null && tempRoom.getId() != newRoom.getId()) {
				double currentDisToDoor = Math.sqrt(Math.pow(vectorX, 2)
						+ Math.pow(vectorY, 2));
				double tempVectorX = newRoom.getPolyBarycentre().x
						- chosenDoor.getPolyBarycentre().x;
				double tempVectorY = newRoom.getPolyBarycentre().y
						- chosenDoor.getPolyBarycentre().y;
				double disToBarycentre = Math.sqrt(Math.pow(tempVectorX, 2)
						+ Math.pow(tempVectorY, 2));
				// For example, 2.0 from the door and a barycentre 4.0 from it give 0.5, halfway
				// toward the barycentre.
				double factor = currentDisToDoor / disToBarycentre;
				newPos.x = chosenDoor.getPolyBarycentre().x + factor
						* tempVectorX;
				newPos.y = chosenDoor.getPolyBarycentre().y + factor
						* tempVectorY;
				tempRoom = this.getRoomByPosition(newPos.x, newPos.y, 0.0);
				if (tempRoom != null && tempRoom.getId() != newRoom.getId()) {
					newPos.x = chosenDoor.getPolyBarycentre().x - factor
							* tempVectorX;
					newPos.y = chosenDoor.getPolyBarycentre().y - factor
							* tempVectorY;
					tempRoom = this.getRoomByPosition(newPos.x, newPos.y, 0.0);
					if (tempRoom != null && tempRoom.getId() != newRoom.getId()) {
						newPos.x = CompCtrl.getPositionModel()
								.getCurrentLocalPosition().x;
						newPos.y = CompCtrl.getPositionModel()
								.getCurrentLocalPosition().y;
					}
				}
			}
		}
		this.setCurrentPositionAndTime(null, newPos.x, newPos.y, null);
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "BIM based PlausibilityManager";
	}

	@Override
	public void stop() {
		// Stopping only detaches all registered consumers.
		getConsumerManager().removeAll();
	}

}
