package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * Magnetometer converter, factor only: raw 1000 gives 0.086975 and raw -1000 gives -0.086975.
 */
public class BTImuMagnetometerDataConverter extends MemSenseDataConverterStrategy {
  
  /** singleton instance */
  private static MemSenseDataConverterStrategy instance = null;
  
  /**
   * constructor from magnetometer specific parameters
   */
  private BTImuMagnetometerDataConverter() {
    super(MAGN_DIGITAL_SENSITIVITY, 0);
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
    
    // The instance is created on the first call; later calls return the cached one.
    if (BTImuMagnetometerDataConverter.instance != null) {
      retVal = BTImuMagnetometerDataConverter.instance;
    } else {
      retVal = new BTImuMagnetometerDataConverter();
      BTImuMagnetometerDataConverter.instance = retVal;
    }
    
    return retVal;
    
  }
  
  
  private static final double MAGN_DIGITAL_SENSITIVITY = 8.6975e-5;
  
}
