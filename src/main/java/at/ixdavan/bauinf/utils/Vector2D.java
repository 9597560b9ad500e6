package at.ixdavan.bauinf.utils;

import java.text.NumberFormat;

/**
 * <p>
 * 2D vector class (x, y components as double values)
 * Contains (several variants of) convenience methods for
 * vector algebra operations that change the current vector
 * of the called instance (methods with prefix "create"
 * create a new vector).
 * </p>
 * 
 * 
 */
public class Vector2D 
    implements Comparable<Vector2D>
{
    /**
     * x component of this vector
     */
    public double x;
    
    /**
     * y component of this vector
     */
    public double y;
    
    /**
     * Creates a new zero vector.
     */
    public Vector2D() 
    {
        
    }
    
    /**
     * Creates a new instance with components
     * according to the components of v.
     */
    public Vector2D(Vector2D v) 
    {
        // Components are copied, so later changes to v do not affect the new instance.
        this(v.x, v.y);
    }
    
    /**
     * Creates a new instance with components
     * according to the single components of v
     * (v[0] is interpreted as x, v[1] as y).
     */
    public Vector2D(double[] v) 
    {
        // Needs at least two elements; any further elements are ignored.
        this(v[0], v[1]);
    }
    
    /**
     * Creates a new instance with components
     * x and y of Vector3D v.
     */
    public Vector2D(Vector3D v) 
    {
        this(v.x, v.y);
    }
    
    /**
     * Creates a new instance with components
     * according to the passed x & y values.
     */
    public Vector2D(double x, double y) 
    {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Copies components from v to this instance.
     * 
     * @param v vector to copy to this instance
     */
    public final Vector2D setTo(Vector2D v)
    {
        x = v.x;
        y = v.y;
        // Mutating methods return this so calls can be chained; the create methods leave this
        // unchanged.
        return this;
    }
    
    /**
     * Sets this vector to (x, y).
     */
    public final Vector2D setTo(double x, double y)
    {
        this.x = x;
        this.y = y;
        return this;
    }
    
    /**
     * Returns length of this vector.
     */
    public final double norm() 
    {
        return Math.sqrt(x * x + y * y);
    }
    
    /**
     * Normalizes this vector (length 1).
     */
    public final Vector2D normalize() 
    {
        // For the zero vector the factor is 1/0 = Infinity, and 0 * Infinity makes both components
        // NaN.
        scale(1/norm());
        return this;
    }
    
    /**
     * Returns dot product of the two vectors.
     * 
     * @param v vector to dot with this
     * @return dot product
     */
    public final double dotProduct(Vector2D v) 
    {
        return x * v.x + y * v.y;
    }
    
    
    /**
     * Returns z component of the cross product of the two vectors.
     * Note: the x and y components of the cross product of two vectors
     * will be always 0 and thus the z component is relevant.
     * 
     * @param v vector to cross with this
     * @return z component of cross product
     */
    public final double crossProduct(Vector2D v) 
    {
        // Positive when v lies counter-clockwise from this vector: (1, 0) crossed with (0, 1)
        // gives 1, and the reverse order gives -1.
        return x * v.y - y * v.x;
    }
    
    /**
     * Scales this vector with scaling factor factor.
     * 
     * @return this
     */
    public final Vector2D scale(double factor) 
    {
        x *= factor;
        y *= factor;
        return this;
    }
    
    /**
     * @return a scaled version of this vector
     */
    public final Vector2D createScaled(double factor) 
    {
        Vector2D newV = new Vector2D(this);
        return newV.scale(factor);
    }
    
    /**
     * Adds v to this vector and returns it.
     * 
     * @param v vector to add to this
     * @return this
     */
    public final Vector2D add(Vector2D v) 
    {
        x += v.x;
        y += v.y;
        return this;
    }
    
    /**
     * @return the sum of the two vectors;
     *     this vector remains unchanged
     */
    public final Vector2D createAdded(Vector2D v) 
    {
        Vector2D newV = new Vector2D(this);
        return newV.add(v);
    }
    
    /**
     * Scaledly add v to the vector (this += v * scale)
     * and return that sum.
     * 
     * @param v vector to add
     * @param scale factor of summand v (1 = v has same influence on
     *     sum rising from neutral element & v as this vector)
     * @return this
     */
    public final Vector2D addScaled(Vector2D v, double scale) 
    {
        x += v.x * scale;
        y += v.y * scale;
        return this;
    }
    
    /**
     * @param v vector to add scaled
     * @param scale factor of summand v (1 = v has same influence on
     *     sum rising from neutral element & v as this vector)
     * @return this vector plus scaled v;
     *     this vector remains unchanged
     */
    public final Vector2D createAddedAndScaled(Vector2D v, double scale) 
    {
        // Same result as a copy followed by addScaled: (1, 1) with v = (2, 0) and scale 0.5 gives
        // (2, 1).
        Vector2D newV = new Vector2D(this);
        newV.x += v.x * scale;
        newV.y += v.y * scale;
        return newV;
    }
    
    /**
     * Subtracts v from this vector and returns it.
     * 
     * @param v vector to subtracts from this
     * @return this
     */
    public final Vector2D subtract(Vector2D v) 
    {
        x -= v.x;
        y -= v.y;
        return this;
    }
    
    /**
     * @return this vector minus v;
     *     this vector remains unchanged
     */
    public final Vector2D createSubtracted(Vector2D v) 
    {
        Vector2D newV = new Vector2D(this);
        return newV.subtract(v);
    }
    
    /**
     * @param x1
     * @param y1 vector to determine distance to
     * @return bidirectional distance from vector cooresponding to instance 
     *     to (x1, y1)
     */
    public final double dist(double x1, double y1) 
    {
        return GeometricToolkit.dist2D(x, y, x1, y1);
    }
    
    /**
     * @param coords coordinates of point to which distance should be computed
     * @return distance to coordinates
     */
    public final double dist(double[] coords) 
    {
        return GeometricToolkit.dist2D(coords, x, y);
    }
    
    /**
     * @param v vector to determine distance to
     * @return bidirectional distance from this vector to
     *     parameter v
     */
    public final double dist(Vector2D v) 
    {
        return GeometricToolkit.dist2D(x, y, v.x, v.y);
    }
    
    @Override
    public String toString()
    {
        // With no format the raw double values are printed, for example "(1.0, 2.5)".
        return toString(null);
    }
    
    /**
     * Returns x and y values of this vector in format (x, y)
     * using (if passed) specified format.
     */
    public String toString(NumberFormat f) 
    {
        StringBuilder buf = new StringBuilder("(");
        buf.append(f != null ? f.format(x) : x);
        buf.append(", ");
        buf.append(f != null ? f.format(y) : y);
        buf.append(")");
        return buf.toString();
    }
    
    @Override
    public boolean equals(Object o) 
    {
	    boolean result;
        if (o instanceof Vector2D) {
            Vector2D v = (Vector2D)o;
            // Components are compared exactly, with no tolerance, so results of different rounding
            // are unequal.
            result = (x == v.x) && (y == v.y);
        } else {
            result = false;
        }
        
        return result;
    }
    
    @Override
    public int hashCode() 
    {
        // Equal vectors have equal x + y and so an equal hash code, which hash-based maps such as
        // MarkPoint's distance table rely on.
        long hashBits = Double.doubleToRawLongBits(x + y + 0.0);
        return (int)(hashBits ^ (hashBits >>> 32));
    }
    
    public int compareTo(Vector2D o) 
    {
        // Orders by x first and uses y only on a tie; (1, 5) sorts before (2, 0).
        double diff = x - o.x;
        if (diff == 0.0) {
        	diff = y - o.y;
        }
        
        // Reduces the difference to -1, 0 or 1, so very small differences are not truncated to 0
        // by the int cast.
        return (int) Math.signum(diff);
    }
}
