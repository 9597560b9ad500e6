package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * Converts gyro pay-load linearly with no shift, e.g. raw 1000 gives 0.027465 * 1000 = 27.465.
 */
public class BTImu0600F050GyroDataConverter extends MemSenseDataConverterStrategy {

  /** singleton instance */
  private static MemSenseDataConverterStrategy instance = null;

  /**
   * constructor from gyro specific parameters
   */
  private BTImu0600F050GyroDataConverter() {
    super(GYRO_DIGITAL_SENSITIVITY, 0);
  }

  /**
   * get singleton instance <br>
   * <br>
   * public static MemSenseDataConverterStrategy getInstance()<br>
   * <br>
   * @return instance object
   */
  public static MemSenseDataConverterStrategy getInstance() {

    MemSenseDataConverterStrategy retVal = null;

    // The first call creates the instance and caches it; every later call returns that same
    // object.
    if (BTImu0600F050GyroDataConverter.instance != null) {
      retVal = BTImu0600F050GyroDataConverter.instance;
    } else {
      retVal = new BTImu0600F050GyroDataConverter();
      BTImu0600F050GyroDataConverter.instance = retVal;
    }

    return retVal;

  }

  private static final double GYRO_DIGITAL_SENSITIVITY = 0.027465;

}
