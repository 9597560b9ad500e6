/*
 * Converts raw integer payloads to physical values through the inherited linear conversion, with
 * factor 0.0022453128 and no shift, so raw 1000 gives 2.2453128. getInstance creates the one
 * instance on its first call and returns that same instance afterwards.
 */
package at.ixdavan.bauinf.sensor.memsense.converter;

public class BTImuBT05AccDataConverter extends MemSenseDataConverterStrategy {
  
  private static final double ACC_DIGITAL_SENSITIVITY = 0.0022453128;
  
  private static MemSenseDataConverterStrategy instance = null;
  
  private BTImuBT05AccDataConverter(){
    super(ACC_DIGITAL_SENSITIVITY, 0);
  }
  
  public static MemSenseDataConverterStrategy getInstance(){
    MemSenseDataConverterStrategy retVal = null;
    if (BTImuBT05AccDataConverter.instance != null) {
      retVal = BTImuBT05AccDataConverter.instance;
    } else {
      retVal = new BTImuBT05AccDataConverter();
      BTImuBT05AccDataConverter.instance = retVal;
    }
    return retVal;
  }

}
