package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Vector3D;

public class RfidCorrection {
	
	private TimestampedPosition lastImuPosition;
	private TimestampedPosition lastRfidPosition;
	private boolean isReady = false;
	private HeadingAndLocationCorrection correction = new HeadingAndLocationCorrection();

	/**
	 * The order of calling currentRfidPosition and correctPosition defines the correcting movement.
	 * For several calls in a row at the same position, it makes no difference when or in which order the methods are called.
	 */
	public void currentRfidPosition(TimestampedPosition rfidPosition, TimestampedPosition imuPosition) {
		// Only the first two RFID readings are used; once ready, later calls change nothing.
		if (!isReady) {
			if (lastRfidPosition == null) {
				assert lastImuPosition == null;
				lastRfidPosition = rfidPosition;
				lastImuPosition = imuPosition;
			} else {
				// The offset is the first RFID position minus the first IMU position. Example:
				// RFID (5,5) and IMU (1,2) give (4,3).
				Vector3D translation = lastRfidPosition.createSubtracted(lastImuPosition);
				correction.setPositionCorrection(translation);
				
				// The angle between the IMU movement and the RFID movement across the two
				// readings.
				double angleRadian = GeometricToolkit.getAngle2D(lastImuPosition, imuPosition, lastRfidPosition, rfidPosition);
				double angleDegree = GeometricToolkit.radianToDegree(angleRadian);
				correction.setHeadingCorrectionAngle(angleDegree);
				
				// The result is discarded; this call makes the first IMU position the rotation
				// anchor before any correctPosition.
				correction.nextPosition(lastImuPosition, null);
				isReady = true;
			}
		}
	}
	
	/**
	 * Ignores the time stamp, and treats everything in the same coordinate sytem (i. e. no drift).
	 */
	public TimestampedPosition correctPosition(TimestampedPosition p) {
		// Throws until two RFID readings have been received.
		if (!isReady)
			throw new IllegalStateException("Not yet initialized.");
		
		return this.correction.nextPosition(p, null);
	}
	
	public boolean isReady() {
		return isReady;
	}

}
