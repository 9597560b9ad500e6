package at.ixdavan.bauinf.model.ips;

import java.util.Locale;

public enum IPSNodeType {
    REGION, BUILDING, FLOOR, AREA, LINE,
    POINT;

    @Override
    public String toString() {
        // Lower-case names, e.g. "area", as shown in IPSNode.toString.
        final String s = super.toString();
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @return true if one of the passed types are equal to this type
     */
    public boolean isType(IPSNodeType... types) {
        // With no arguments this returns false.
        for (IPSNodeType type : types) {
            if (type == this) {
                return true;
            }
        }
        return false;
    }

}
