/*
 * Defines what each sensor data element here provides: filling itself from binary input or from a
 * slice of a flat double array, the count of doubles it contributes, those doubles, and a
 * tab-separated header naming them in the same order.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public abstract class DataElement {

    public enum Type {
        SAMPLE_COUNT(SampleCount.class),
        ACC_GYRO_MAG(AccGyroMag.class),
        QUATERNION(Quaternion.class),
        STATUS(Status.class),
        GPS(GPS.class),
        POSITION(Position.class),
        TEMPERATURE(Temperature.class),
        VELOCITY(Velocity.class);

        private final Class<? extends DataElement> elementClass;

        Type(Class<? extends DataElement> elementClass) {
            this.elementClass = elementClass;
        }


        public Class<? extends DataElement> getElementClass() {
            return this.elementClass;
        }

    }

    public abstract Type getType();

    public abstract void initDataFromBytes(ArrayDataInput input);

    public abstract int doubleValues();

    public abstract double[] getValues();

    public abstract String getValueDescription();

    public abstract void initValues(double[] values, int startIndex);

    public String getName() {
        // Strips the package, so at.ixdavan.bauinf.sensor.xsens.data.GPS gives GPS. A name with no
        // dot is returned whole, because lastIndexOf yields -1.
        String name = this.getClass().getName();
        int classNameStart = name.lastIndexOf(".") + 1;
        return name.substring(classNameStart);
    }
}
