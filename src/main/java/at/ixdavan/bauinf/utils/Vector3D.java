package at.ixdavan.bauinf.utils;

/**
 * <p>
 * 3D vector class (x, y, z components as double values)
 * Contains convenience methods for vector algebra operations
 * that change the current vector of the called instance
 * (methods with prefix "create" create a new vector).
 * </p>
 * 
 * @see Vector2D
 */
public class Vector3D 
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
     * z component of this vector
     */
    public double z;
    
    /**
     * Creates a new zero vector.
     */
    public Vector3D() 
    {
        
    }
    
    /**
     * Creates a new instance with the components of v.
     */
    public Vector3D(Vector3D v) 
    {
        this(v.x, v.y, v.z);
    }
    
    /**
     * Creates a new instance from v[0] (x), v[1] (y) and v[2] (z).
     */
    public Vector3D(double[] v) 
    {
        this(v[0], v[1], v[2]);
    }
    
    /**
     * Creates a new instance with components
     * according to the passed x, y & z values.
     */
    public Vector3D(double x, double y, double z) 
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    /**
     * Copies components from v to this instance.
     * 
     * @return this
     */
    public final Vector3D setTo(Vector3D v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
        return this;
    }
    
    /**
     * Sets x and y of this vector; z stays.
     */
    public final Vector3D setXYTo(double x, double y)
    {
        this.x = x;
        this.y = y;
        return this;
    }
    
    /**
     * @return {x, y, z} as a new array
     */
    public final double[] asArray()
    {
        return new double[] {x, y, z};
    }
    
    /**
     * @return a new 2D vector with x and y of this vector
     */
    public final Vector2D asVector2D()
    {
        return new Vector2D(x, y);
    }
    
    /**
     * Returns length of this vector.
     */
    public final double norm() 
    {
        return Math.sqrt(x * x + y * y + z * z);
    }
    
    /**
     * Scales this vector with scaling factor factor.
     * 
     * @return this
     */
    public final Vector3D scale(double factor) 
    {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }
    
    /**
     * Adds v to this vector and returns it.
     * 
     * @return this
     */
    public final Vector3D add(Vector3D v) 
    {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }
    
    /**
     * Subtracts v from this vector and returns it.
     * 
     * @return this
     */
    public final Vector3D subtract(Vector3D v) 
    {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }
    
    /**
     * @return this vector minus v;
     *     this vector remains unchanged
     */
    public final Vector3D createSubtracted(Vector3D v) 
    {
        return new Vector3D(this).subtract(v);
    }
    
    /**
     * @return distance in the xy-plane (z ignored) to v
     */
    public final double dist2D(Vector3D v) 
    {
        return GeometricToolkit.dist2D(x, y, v.x, v.y);
    }
    
    /**
     * @return distance in the xy-plane to v
     */
    public final double dist2D(Vector2D v) 
    {
        return GeometricToolkit.dist2D(x, y, v.x, v.y);
    }
    
    /**
     * @param coords coordinates (x, y) of the point
     * @return distance in the xy-plane to coords
     */
    public final double dist2D(double[] coords) 
    {
        return GeometricToolkit.dist2D(coords, x, y);
    }
    
    /**
     * Returns x, y and z values of this vector in format (x, y, z).
     */
    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
    
    @Override
    public boolean equals(Object o) 
    {
        boolean result;
        if (o instanceof Vector3D) {
            Vector3D v = (Vector3D)o;
            result = (x == v.x) && (y == v.y) && (z == v.z);
        } else {
            result = false;
        }
        return result;
    }
    
    @Override
    public int hashCode() 
    {
        long hashBits = Double.doubleToRawLongBits(x + y + z + 0.0);
        return (int)(hashBits ^ (hashBits >>> 32));
    }
}
