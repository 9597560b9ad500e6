package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * The only converter here with a shift, so raw 0 maps to 25.0 and raw 1000 maps to 25.018165.
 */
public class BTImuTemperatureDataConverter extends MemSenseDataConverterStrategy {
  
  /** singleton instance */
  private static MemSenseDataConverterStrategy instance = null;
  
  /**
   * constructor from temperature data specific parameters
   */
  private BTImuTemperatureDataConverter() {
    super(TEMP_DIGITAL_SENSITIVITY_FACTOR, TEMP_SHIFT);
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
    
    // The first call builds and caches the instance; afterwards the cached one is returned.
    if (BTImuTemperatureDataConverter.instance != null) {
      retVal = BTImuTemperatureDataConverter.instance;
    } else {
      retVal = new BTImuTemperatureDataConverter();
      BTImuTemperatureDataConverter.instance = retVal;
    }
    
    return retVal;
    
  }
  
  
  private static final double TEMP_DIGITAL_SENSITIVITY_FACTOR = 1.8165e-5;
  private static final double TEMP_SHIFT = 25.0;

}
