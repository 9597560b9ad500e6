/*
 * Axis-aligned box given by a lower and an upper Vector3D corner, with inclusive tests for
 * containing a point or a box and for overlapping a box. MAX_BOUNDS spans plus and minus
 * Double.MAX_VALUE on every axis and stands for the whole space.
 */
package at.ixdavan.bauinf.utils;

public class BoundingBox {
	
	public static final BoundingBox MAX_BOUNDS;
	static {
		final double max = Double.MAX_VALUE;
		final double min = -max;
		Vector3D vMin = new Vector3D(min, min, min);
		Vector3D vMax = new Vector3D(max, max, max);
		MAX_BOUNDS = new BoundingBox(vMin, vMax);
	}
	
    private Vector3D lowerCorner = new Vector3D();

    private Vector3D upperCorner = new Vector3D();
    
    public BoundingBox() {
    	lowerCorner = new Vector3D();
    	upperCorner = new Vector3D();
    }

	public BoundingBox(Vector3D lowerCorner, Vector3D upperCorner) {
		super();
		this.lowerCorner = lowerCorner;
		this.upperCorner = upperCorner;
	}

	/**
	 * True when bound lies wholly inside this box. Shared faces count, so a box contains itself.
	 */
	public boolean contains(BoundingBox bound) {
		return bound.upperCorner.x <= upperCorner.x && bound.upperCorner.y <= upperCorner.y
			&& bound.upperCorner.z <= upperCorner.z
			&& bound.lowerCorner.x >= lowerCorner.x && bound.lowerCorner.y >= lowerCorner.y
			&& bound.lowerCorner.z >= lowerCorner.z;
	}
	
	public boolean contains(double x, double y, double z) {
		return x <= upperCorner.x && x >= lowerCorner.x
				&& y <= upperCorner.y && y >= lowerCorner.y
				&& z <= upperCorner.z && z >= lowerCorner.z;
	}

	/**
	 * Overlap is checked per axis as bound.lower <= upper and bound.upper >= lower. Touching faces
	 * count, so x ranges [0,1] and [1,2] pass.
	 */
	public boolean intersectsOrContains(BoundingBox bound) {
		return bound.upperCorner.x >= lowerCorner.x && bound.upperCorner.y >= lowerCorner.y
			&& bound.upperCorner.z >= lowerCorner.z
			&& bound.lowerCorner.x <= upperCorner.x && bound.lowerCorner.y <= upperCorner.y
			&& bound.lowerCorner.z <= upperCorner.z;
	}

	/**
	 * Returns the stored corner itself, so changing it changes this box.
	 */
	public Vector3D getLowerCorner() {
		return lowerCorner;
	}

	public void setLowerCorner(Vector3D lowerCorner) {
		this.lowerCorner = lowerCorner;
	}

	public Vector3D getUpperCorner() {
		return upperCorner;
	}

	public void setUpperCorner(Vector3D upperCorner) {
		this.upperCorner = upperCorner;
	}
    
}
