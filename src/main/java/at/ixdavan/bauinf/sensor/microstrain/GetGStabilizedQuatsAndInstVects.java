/*
 * Defines one device command: command byte 0x12, a 31-byte response, and the order of the decoded
 * values. The quaternion sits at indices 0-3, the magnetic field at 4-6, acceleration at 7-9,
 * angular rate at 10-12 and the timer at 13. convertInput applies the matching conversion to each
 * of the first 13 values. The timer is not converted here; its index is reported through
 * getTimerIndex. getInstance returns a new object on every call.
 */
package at.ixdavan.bauinf.sensor.microstrain;

public class GetGStabilizedQuatsAndInstVects extends NumericalCommand {

  @Override
  public GetGStabilizedQuatsAndInstVects getInstance() {
    return new GetGStabilizedQuatsAndInstVects();
  }

  @Override
  public int getCommandByte() {
    return COMMAND;
  }

  @Override
  protected int getResultSize() {
    return RESULT_BYTES;
  }

  /*
   * (non-Javadoc)
   * 
   * @see at.ixdavan.bauinf.sensor.microstrain.NumericalCommand#getTimerIndex()
   */
  @Override
  public int getTimerIndex() {
    return TIMER_TICKS;
  }


  /*
   * (non-Javadoc)
   * 
   * @see at.ixdavan.bauinf.sensor.microstrain.NumericalCommand#convertInput()
   */
  @Override
  protected void convertInput() {
    convertQ(STAB_Q0);
    convertQ(STAB_Q1);
    convertQ(STAB_Q2);
    convertQ(STAB_Q3);
    convertMagField(MAG_FIELD_X);
    convertMagField(MAG_FIELD_Y);
    convertMagField(MAG_FIELD_Z);
    convertAccel(ACCEL_X);
    convertAccel(ACCEL_Y);
    convertAccel(ACCEL_Z);
    convertAngRate(ANG_RATE_X);
    convertAngRate(ANG_RATE_Y);
    convertAngRate(ANG_RATE_Z);
  }

  /**
   * GetGStabilizedQuatsAndVects uses the same value layout with command byte 0x0C.
   */
  public static final int COMMAND = 0x12; 

  public static final int RESULT_BYTES = 31;

  public static final int STAB_Q0 = 0;
  public static final int STAB_Q1 = 1;
  public static final int STAB_Q2 = 2;
  public static final int STAB_Q3 = 3;
  public static final int MAG_FIELD_X = 4;
  public static final int MAG_FIELD_Y = 5;
  public static final int MAG_FIELD_Z = 6;
  public static final int ACCEL_X = 7;
  public static final int ACCEL_Y = 8;
  public static final int ACCEL_Z = 9;
  public static final int ANG_RATE_X = 10;
  public static final int ANG_RATE_Y = 11;
  public static final int ANG_RATE_Z = 12;
  public static final int TIMER_TICKS = 13;

}
