/*
 * Three-component double vector whose arithmetic methods return new instances and leave the
 * operands unchanged, while its setters change components in place. equals and hashCode compare
 * component values, so a vector changed by a setter while it sits in a hash-based collection will
 * not be found under its old hash.
 */
package com.fenrerix.audiokern.math;

import java.io.Serializable;

public class DoubleVector3D implements Serializable {

    private double x;
    private double y;
    private double z;

    public DoubleVector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DoubleVector3D plus(DoubleVector3D v) {
        return new DoubleVector3D(x+v.x, y+v.y, z+v.z);
    }

    public DoubleVector3D minus(DoubleVector3D v) {
        return new DoubleVector3D(x-v.x, y-v.y, z-v.z);
    }

    public double length() {
        return Math.sqrt(x*x+y*y+z*z);
    }

    /**
     * Euclidean distance, computed as the length of the difference vector.
     */
    public double distance(DoubleVector3D v) {
        return this.minus(v).length();
    }

    public DoubleVector3D scale(double c) {
        return new DoubleVector3D(c*x, c*y, c*z);
    }

    public double dotProduct(DoubleVector3D v) {
        return x*v.x+y*v.y+z*v.z;
    }

    /**
     * A zero-length vector gives 1/0 = Infinity, and 0 × Infinity makes every component NaN.
     */
    public DoubleVector3D normalize() {
        return scale(1.0/length());
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int hashCode() {
        // XOR ignores the order of the components, so (1,2,3) and (2,1,3) hash alike.
        return doubleHash(x) ^ doubleHash(y) ^ doubleHash(z);
    }

    private static int doubleHash(final double d) {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats alike.
        long intermed = Double.doubleToLongBits(d + 0.0);
        return (int) (intermed ^ (intermed >>> 32));
    }

    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }

    public boolean equals(Object o) {
        if (!(o instanceof DoubleVector3D)) {
            return false;
        }
        DoubleVector3D v = (DoubleVector3D) o;
        // Comparing with == makes 0.0 equal -0.0, which matches the hash, while a NaN component
        // makes a vector unequal even to itself.
        if (x == v.x && y == v.y && z == v.z) {
            return true;
        }
        return false;
    }

}
