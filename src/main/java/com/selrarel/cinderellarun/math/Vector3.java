package com.selrarel.cinderellarun.math;

/**
 * Mutable 3D vector. scale, add, subtract and normalize change this vector; cross returns a new
 * one.
 */
public class Vector3 {
    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 v) {
        this(v.x, v.y, v.z);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void scale(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    public void add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void subtract(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    /**
     * Makes this vector unit length. A zero vector stays zero.
     */
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
        }
    }

    /**
     * Returns this × v as a new vector, e.g. (1, 0, 0) × (0, 1, 0) = (0, 0, 1). Neither operand
     * changes.
     */
    public Vector3 cross(Vector3 v) {
        return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }
}
