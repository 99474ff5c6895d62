/*
 * Holds a mutable three-component float vector: plus, minus, scale and normalize return new
 * vectors and leave both operands unchanged, while the setters change the vector in place.
 */
package com.fenrerix.audiokern.math;

import java.io.Serializable;

/**
 * Simple three-dimensional vector.
 */
public class Vector3D implements Serializable  {

    private float x;
    private float y;
    private float z;

    public Vector3D(float x, float y, float z) {
        this.x=x;
        this.y=y;
        this.z=z;
    }

    public Vector3D plus(Vector3D v) { return new Vector3D(x+v.x, y+v.y, z+v.z); }
    public Vector3D minus(Vector3D v) { return new Vector3D(x-v.x, y-v.y, z-v.z); }
    /**
     * The squares are summed in float before the square root, so very large components can
     * overflow to infinity.
     */
    public float length() { return (float)Math.sqrt(x*x+y*y+z*z); }
    public Vector3D scale(float s) { return new Vector3D(s*x, s*y, s*z); }
    public float dotProduct(Vector3D v) { return x*v.x + y*v.y + z*v.z; }
    /**
     * Divides each component by the length; a zero vector gives NaN components, since 1f/0f is
     * infinity and infinity times zero is NaN.
     */
    public Vector3D normalize() { return scale(1f/length()); }

    public float getZ() { return z; }
    public void setZ(float z) { this.z = z; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public int hashCode() {
        // XOR ignores component order, so (1,2,3) and (3,2,1) get the same hash. Adding 0.0f
        // turns -0.0f into 0.0f, which equals treats alike.
        return Float.floatToIntBits(x + 0.0f)
                ^ Float.floatToIntBits(y + 0.0f)
                ^ Float.floatToIntBits(z + 0.0f);
    }

    public String toString() { return "("+x+","+y+","+z+")"; }

    /**
     * Components are compared with ==, so 0.0f and -0.0f match, and any NaN component makes a
     * vector unequal even to itself.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Vector3D)) return false;
        Vector3D v = (Vector3D)obj;
        if (x == v.x && y == v.y && z == v.z) {
            return true;
        } else {
            return false;
        }
    }
}
