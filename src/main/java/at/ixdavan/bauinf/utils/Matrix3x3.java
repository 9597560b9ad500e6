package at.ixdavan.bauinf.utils;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.RealMatrix;

/**
 * An extension of Array2DRowRealMatrix that offers various operations on a
 * 3x3 RealMatrix.
 * Furthermore it adds means to work with AffineTransform data.
 *
 */
public class Matrix3x3 extends Array2DRowRealMatrix {

    /** The 3x3 identity matrix. */
    public static final Matrix3x3 IDENTITY = new Matrix3x3(new double[][] {
        {1.0, 0.0, 0.0}, 
        {0.0, 1.0, 0.0}, 
        {0.0, 0.0, 1.0}});

    /**
     * Creates a new 3x3 {@link Matrix3x3} with a copy of the identity matrix.
     * 
     */
    public Matrix3x3() {
       // The data constructor calls super(3, 3), which gives this matrix its own array, and then
       // writes the identity entries into it. Later edits to this matrix therefore never reach
       // IDENTITY.
       this(Matrix3x3.IDENTITY.data);
    }

    /**
     * Copy constructor of {@link Matrix3x3}.
     * 
     * @param matrix 
     */
    public Matrix3x3(final Matrix3x3 matrix) {
       // This copies the entries of matrix into this matrix's own array, so changing one of them
       // leaves the other unchanged.
       this(matrix.data);
    }

    /**
     * Creates a new 3x3 {@link Matrix3x3} equal to the transform described by tx.
     * <code>
     * m00 = tx[0];
     * m10 = tx[1];
     * m01 = tx[2];
     * m11 = tx[3];
     * m02 = tx[4];
     * m12 = tx[5];
     * </code>
     * @param tx the matrix's first 2x3 entries. The missing row is equal to [0 0 1].
     */
    public Matrix3x3(final double tx[]) {
       super(3, 3);
       // tx must hold exactly six values. The bottom row is always set to 0 0 1.
       setToAffineTransform(tx);
    }

    /**
     * Creates a new 3x3 {@link Matrix3x3}.
     * 
     * @param data 
     */
    public Matrix3x3(final double[][] data) {
        super(3,3);
        // data must fit inside 3x3 starting at (0, 0). Entries it does not cover keep the 0.0 from
        // super(3, 3).
        super.setSubMatrix(data, 0, 0);
    }
    
    /**
     * Creates a new instance of Matrix3x3.
     * 
     * The rowDimension/columnDimension parameters will be ignored
     * as we only support 3x3 dimensional Matrices.
     * 
     * @see Array2DRowRealMatrix#createMatrix(int, int)
     * @param rowDimension will be ignored
     * @param columnDimension will be ignored
     * @return a new Matrix3x3
     * @throws IllegalArgumentException
     */
    @Override
    public Matrix3x3 createMatrix(final int rowDimension,final int columnDimension) throws IllegalArgumentException{
        // The requested dimensions are ignored, so every matrix built through this factory is a
        // 3x3 identity.
        return new Matrix3x3();
    }

    /**
     * Multiplies this Matrix with another Matrix3x3 and places the result in this matrix, replacing previous values.
     * 
     * @param m another Matrix3x3
     * @return a reference to this Matrix3x3
     * @see Array2DRowRealMatrix#multiply(org.apache.commons.math.linear.RealMatrix) 
     */
    public Matrix3x3 multiply(final Matrix3x3 m) throws IllegalArgumentException{
        // This computes this x m, so m acts first when the product is applied to a column vector.
        final Array2DRowRealMatrix result = super.multiply(m);
        // This matrix adopts the product's backing array rather than copying its values.
        this.data = result.getDataRef();
        return this;
    }

    /**
     * Pre-multiplies this Matrix with another Matrix3x3 and places the result in this matrix, replacing previous values.
     * 
     * @param m another Matrix3x3
     * @return a reference to this Matrix3x3
     * @see Array2DRowRealMatrix#preMultiply(org.apache.commons.math.linear.RealMatrix) 
     */
    public Matrix3x3 preMultiply(final Matrix3x3 m) throws IllegalArgumentException{
        // This computes m x this, so m acts last when the product is applied to a column vector.
        final RealMatrix result = super.preMultiply(m);
        this.data = result.getData();
        return this;
    }
    
    /**
     * Transforms a vector by the local 3x3 matrix.
     * 
     * @param v the 3d vector to be transformed
     * @return the transformed vector; the result might be the input vector
     * @see Vector3D
     */
    public Vector3D transform(final Vector3D v) {
        // v is overwritten with the result and returned. No division by the third component takes
        // place.
        double[] tmpV = {v.x, v.y, v.z};
        tmpV = super.operate(tmpV);
        v.x = tmpV[0]; v.y = tmpV[1]; v.z = tmpV[2];
        return v;
    }

    /**
     * Transforms a 2d vector by the local 3x3 matrix.
     * v is interpreted as a 2d homogenous vector (x y 1)
     * 
     * @param v the 2d vector to be transformed
     * @return the transformed vector, which is the input vector
     * @see Matrix3x3#transform(Vector2D, Vector2D) 
     */
    public Vector2D transform(final Vector2D v) {
        return transform(v, v);
    }
    
    /**
     * Transforms a 2d vector by the local 3x3 matrix.
     * src is interpreted as a 2d homogenous vector (x y 1)
     * 
     * @param src the source 2d vector to be transformed
     * @param dst the destination 2d vector that stores the result of transforming src
     * @return the destination 2d vector, which contains the result of transforming src
     */
    public Vector2D transform(final Vector2D src, final Vector2D dst) {
        // src is treated as (x, y, 1). Both src values are read before dst is written, so src and
        // dst may be the same object.
        double[] tmpV = {src.x, src.y, 1.0};
        tmpV = super.operate(tmpV);
        // A null dst makes this method allocate and return a new Vector2D.
        final Vector2D tdst = dst == null ? new Vector2D() : dst;
        // The third component of the result is dropped.
        tdst.x = tmpV[0]; tdst.y = tmpV[1];
        return tdst;
    }

    /**
     * Extracts the transform matrix represented in this Matrix3x3 as a 2x3 affine transform matrix, which is 
     * returned as a 6 element double array. The return format is:
     * 
     * <pre>
     * 
     * result[0] result[2] result[4]
     * result[1] result[3] result[5]
     * 
     * </pre>
     * 
     * 
     * @return a well formatted 2x3 affine transform matrix, based on the transform represented in this Matrix3x3
     */
    public double[] extractAffineTransform() {
        // The top two rows are read column by column as m00, m10, m01, m11, m02, m12, which is the
        // order that java.awt.geom.AffineTransform.getMatrix uses.
        final double result[] = {super.getEntry(0, 0), super.getEntry(1, 0), super.getEntry(0, 1), super.getEntry(1, 1), super.getEntry(0, 2), super.getEntry(1, 2)};
        return result;
    }

    /**
     * Populates this Matrix3x3 with the transform represented by tx. tx must contain six elements arranged as
     *
     * <pre>
     * tx[0] tx[2] tx[4]
     * tx[1] tx[3] tx[5]
     * 
     * </pre>
     *
     * which is what is returned by {@link Matrix3x3#extractAffineTransform()}.
     * 
     * @param tx
     * @throws IllegalArgumentException if tx.length != 6
     */
    public void setToAffineTransform(final double[] tx) {
      // A null tx throws NullPointerException here before the length check can run.
      if (tx.length != 6) {
         throw new IllegalArgumentException("This is not a correct representation of an affine transform");
      }
      super.setEntry(0, 0, tx[0]);
      super.setEntry(1, 0, tx[1]);
      super.setEntry(2, 0, 0.0);
      super.setEntry(0, 1, tx[2]);
      super.setEntry(1, 1, tx[3]);
      super.setEntry(2, 1, 0.0);
      super.setEntry(0, 2, tx[4]);
      super.setEntry(1, 2, tx[5]);
      super.setEntry(2, 2, 1.0);
    }

    /**
     * Just checks if this matrix represents a pure affine transformation.
     * Note that all of such transformations can be handled as AffineTransforms.
     * @return true if the last row is [0 0 1], false in all other cases.
     */
    public boolean isAffineTransform(){
        // These are exact comparisons, so a bottom row of 1e-17 0 1 is not reported as affine.
        return (data[2][0] == 0.0) && (data[2][1] == 0.0) && (data[2][2] == 1.0);
    }

    /**
     * Configures this {@link Matrix3x3} for rotating any vector around the given
     * anchor point.
     *
     * @param alpha the rotation angle in radians.
     * @param anchorX the angle's vertex X coordinate.
     * @param anchorY the angle's vertex Y coordinate.
     * @return a reference to this {@link Matrix3x3}
     */
    public Matrix3x3 setTo2DRotation(final double alpha, final double anchorX, final double anchorY) {
      double cos;
      double sin = Math.sin(alpha);
      // This snaps values to exact zeros. Math.cos(Math.PI / 2) is 6.12e-17 and Math.sin(Math.PI)
      // is 1.22e-16, and these would otherwise leave tiny stray terms in the matrix.
      if (sin == 1.0 || sin == -1.0) {
         cos = 0.0;
      } else {
         cos = Math.cos(alpha);
         if (cos == -1.0 || cos == 1.0) {
            sin = 0.0;
         }
      }

      final double oneMinusCos = 1.0 - cos;
      data[0][0] = cos;
      data[0][1] = -sin;
      // The translation keeps the anchor fixed. For alpha = PI/2 and anchor (1, 0), cos = 0 and
      // sin = 1, which gives tx = 1 and ty = -1, and (1, 0) maps back to (1, 0).
      data[0][2] = (anchorX * oneMinusCos) + (anchorY * sin);
      data[1][0] = sin;
      data[1][1] = cos;
      data[1][2] = (anchorY * oneMinusCos) - (anchorX * sin);
      data[2][0] = 0.0;
      data[2][1] = 0.0;
      data[2][2] = 1.0;
      return this;
    }

    /**
     * Configures this {@link Matrix3x3} for performing a scaling transformation.
     * The vector representing the origin remains unchanged.
     *
     * @param sX the factor of scaling in the x direction.
     * @param sY the factor of scaling in the y direction.
     * @return a reference to this {@link Matrix3x3}.
     */
    public Matrix3x3 setTo2DScaling(final double sX, final double sY) {
      // All nine entries are written, so any earlier translation or rotation is discarded.
      data[0][0] = sX;
      data[0][1] = 0.0;
      data[0][2] = 0.0;
      data[1][0] = 0.0;
      data[1][1] = sY;
      data[1][2] = 0.0;
      data[2][0] = 0.0;
      data[2][1] = 0.0;
      data[2][2] = 1.0;
      return this;
    }

    /**
     * Configures this {@link Matrix3x3} for translating any point by the given 
     * displacement.
     *
     * @param dX the displacement in the x direction.
     * @param dY the displacement in the y direction.
     * @return a reference to this {@link Matrix3x3}.
     */
    public Matrix3x3 setTo2DTranslation(final double dX, final double dY) {
      data[0][0] = 1.0;
      data[0][1] = 0.0;
      data[0][2] = dX;
      data[1][0] = 0.0;
      data[1][1] = 1.0;
      data[1][2] = dY;
      data[2][0] = 0.0;
      data[2][1] = 0.0;
      data[2][2] = 1.0;
      return this;
    }

    /**
     * A convenience method that maps {@link Matrix3x3#setTo2DRotation(double, double, double)} 
     * for the creation of pre-configured {@link Matrix3x3} instances.
     *
     * @param alpha the rotation angle in radians.
     * @param anchorX the angle's vertex X coordinate.
     * @param anchorY the angle's vertex Y coordinate.
     * @return the newly created and configured {@link Matrix3x3}.
     */
    public static Matrix3x3 get2DRotateInstance(final double alpha, final double anchorX, final double anchorY) {
      // The new matrix starts as the identity and setTo2DRotation then overwrites every entry.
      final Matrix3x3 m = new Matrix3x3();
      return m.setTo2DRotation(alpha, anchorX, anchorY);
    }

    /**
     * A convenience method that maps {@link Matrix3x3#setTo2DScaling(double, double)} 
     * for the creation of pre-configured {@link Matrix3x3} instances.
     *
     * @param sX the factor of scaling in the x direction.
     * @param sY the factor of scaling in the y direction.
     * @return the newly created and configured {@link Matrix3x3}.
     */
    public static Matrix3x3 get2DScalingInstance(final double sX, final double sY) {
       final Matrix3x3 m = new Matrix3x3();
       return m.setTo2DScaling(sX, sY);
    }

    /**
     * A convenience method that maps {@link Matrix3x3#setTo2DTranslation(double, double)} 
     * for the creation of pre-configured {@link Matrix3x3} instances.
     *
     * @param dX the displacement in the x direction.
     * @param dY the displacement in the y direction.
     * @return the newly created and configured {@link Matrix3x3}.
     */
    public static Matrix3x3 get2DTranslationInstance(final double dX, final double dY) {
      final Matrix3x3 m = new Matrix3x3();
      return m.setTo2DTranslation(dX, dY);
    }
}
