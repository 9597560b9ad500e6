package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * Factor 1 and shift 0, so the pay-load passes through as a double, e.g. raw -42 gives -42.0.
 */
public class IdentityDataConverter extends MemSenseDataConverterStrategy {

  /** singleton instance */
  private static MemSenseDataConverterStrategy instance = null;

  /**
   * private constructor
   */
  private IdentityDataConverter() {
    super(1.0, 0.0);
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

    // Same lazy caching as the other converters.
    if (IdentityDataConverter.instance != null) {
      retVal = IdentityDataConverter.instance;
    } else {
      retVal = new IdentityDataConverter();
      IdentityDataConverter.instance = retVal;
    }

    return retVal;

  }


}
