/*
 * Holds a three-dimensional double vector used for spiral-array positions and centers of effect.
 * add, scale and distance return new values without changing either operand, and equality and
 * hashing compare the three coordinates exactly.
 */
package com.fenrerix.audiokern.key;

import java.io.Serializable;

/**
 * Simple class representing a 3D vector with double values.
 *
 */
class DoubleVector3D implements Serializable {

    private double x;
    private double y;
    private double z;

    public DoubleVector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final DoubleVector3D add(final DoubleVector3D other) {
        return new DoubleVector3D(x + other.x, y + other.y, z + other.z);
    }

    /**
     * Euclidean distance; e.g. from (0,0,0) to (3,4,0) it is 5.
     */
    public final double distance(final DoubleVector3D other) {
        final DoubleVector3D diff = new DoubleVector3D(x - other.x, y - other.y, z - other.z);
        return Math.sqrt(diff.x * diff.x + diff.y * diff.y + diff.z * diff.z);
    }

    public final DoubleVector3D scale(final double scalar) {
        return new DoubleVector3D(x * scalar, y * scalar, z * scalar);
    }

    public final double getZ() {
        return z;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    @Override
    public int hashCode() {
        // XOR ignores order, so vectors that only swap coordinates, such as (1,2,0) and (2,1,0),
        // share a hash; equals still tells them apart.
        return hashDouble(x) ^ hashDouble(y) ^ hashDouble(z);
    }

    private static int hashDouble(double value) {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats alike.
        long bits = Double.doubleToLongBits(value + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DoubleVector3D)) {
            return false;
        }
        DoubleVector3D p = (DoubleVector3D) o;
        // Exact comparison: 0.0 and -0.0 are equal here (and hash alike), and NaN never equals
        // itself.
        return x == p.x && y == p.y && z == p.z;
    }
}
