package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * base class for a conversion strategy of pay-load and physical sensor values
 */
public class MemSenseDataConverterStrategy {

  /**
   * constructor<br>
   * <br>
   * protected MemSenseDataConverterStrategy(final double sensorDigitalSensitivityFactor,
   * final double additionalShift)<br>
   * <br>
   * @param sensorDigitalSensitivityFactor factor of the linear dependency of the pay-load value<br>
   * and the corresponding physical one (this linear dependency is assumed and applied to the <br>
   * sensor pay-load by calling the convert method)
   * @param additionalShift additional shift of the physical value (added to the corresponding <br>
   * linear dependency of the pay-load value and the physical quantity)
   */
  protected MemSenseDataConverterStrategy(final double sensorDigitalSensitivityFactor,
      final double additionalShift) {

    this.digitalSensitivityFactor = sensorDigitalSensitivityFactor;
    this.additionalShift = additionalShift;

  }


  /**
   * <br> 
   * public double convertToPhysicalValue(final int rawPayLoad)<br> 
   * <br> 
   * @return converted pay-load value to it's physical quantity
   */
  public double convertToPhysicalValue(final int rawPayLoad) {

    // Linear map factor * raw + shift; with factor 0.5 and shift 2, raw 10 gives 7.0. The int is
    // widened to double before multiplying, so no int overflow occurs.
    return this.digitalSensitivityFactor * rawPayLoad + this.additionalShift;

  }


  /**
   * Both fields are final, so a strategy's mapping never changes after construction, which lets
   * one shared instance serve every caller.
   */
  private final double digitalSensitivityFactor;
  private final double additionalShift;

}
