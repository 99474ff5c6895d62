/*
 * Float version of the same three-component vector, with new-instance arithmetic and setters that
 * change components in place, but without a distance method.
 */
package com.fenrerix.audiokern.math;

import java.io.Serializable;

public class FloatVector3D implements Serializable {

    private float x;
    private float y;
    private float z;

    public FloatVector3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public FloatVector3D plus(FloatVector3D v) {
        return new FloatVector3D(x+v.x, y+v.y, z+v.z);
    }

    public FloatVector3D minus(FloatVector3D v) {
        return new FloatVector3D(x-v.x, y-v.y, z-v.z);
    }

    public float length() {
        // The squares are summed in float, then widened for Math.sqrt and narrowed back to float.
        return (float) Math.sqrt(x*x+y*y+z*z);
    }

    public FloatVector3D scale(float c) {
        return new FloatVector3D(c*x, c*y, c*z);
    }

    public float dotProduct(FloatVector3D v) {
        return x*v.x+y*v.y+z*v.z;
    }

    public FloatVector3D normalize() {
        // A zero vector gives NaN components, since 1f/0 is Infinity and 0 × Infinity is NaN.
        return scale(1f/length());
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int hashCode() {
        // Adding 0.0f turns -0.0f into 0.0f, so the hash agrees with equals, which treats them
        // alike; XOR makes the order of the components irrelevant to the hash.
        return Float.floatToIntBits(x + 0.0f) ^ Float.floatToIntBits(y + 0.0f) ^ Float.floatToIntBits(z + 0.0f);
    }

    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }

    public boolean equals(Object o) {
        if (!(o instanceof FloatVector3D)) {
            return false;
        }
        FloatVector3D v = (FloatVector3D) o;
        // A NaN component never compares equal, so such a vector is unequal to itself.
        if (x == v.x && y == v.y && z == v.z) {
            return true;
        }
        return false;
    }

}
