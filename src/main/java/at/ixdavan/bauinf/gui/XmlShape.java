/*
 * Contract for shapes that apply a 3x3 matrix transform to themselves.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.utils.Matrix3x3;

public interface XmlShape {

    public void applyTransform(Matrix3x3 matrix);
}
