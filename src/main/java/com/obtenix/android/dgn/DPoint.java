package com.obtenix.android.dgn;

/**
 * Point in 3D space.
 */
public class DPoint
{
    /**
     * Position on X-axis.
     */
    public double x;

    /**
     * Position on Y-axis.
     */
    public double y;

    /**
     * Position on Z-axis.
     */
    public double z;

    /**
     * Default constructor.
     */
    public DPoint()
    {
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
    }

    /**
     * Constructor.
     * @param xCoordinate X-coordinate.
     * @param yCoordinate Y-coordinate.
     * @param zCoordinate Z-coordinate.
     */
    public DPoint(double xCoordinate, double yCoordinate, double zCoordinate)
    {
        this.x = xCoordinate;
        this.y = yCoordinate;
        this.z = zCoordinate;
    }

    /**
     * Constructor.
     * @param xCoordinate   X-coordinate.
     * @param yCoordinate   Y-coordinate.
     */
    public DPoint(double xCoordinate, double yCoordinate)
    {
        this.x = xCoordinate;
        this.y = yCoordinate;
        this.z = 0.0;
    }

    /**
     * Formats the DPoint as a string.
     * @return String representing the DPoint. Eg: "DPoint(56.2354325,13435.3456,13423.345)".
     */
    public String toString()
    {
        // 64 is only a starting capacity; the builder grows for longer coordinates.
        StringBuilder s = new StringBuilder(64);

        s.append("DPoint(");
        s.append(Double.toString(x));
        s.append(",");
        s.append(Double.toString(y));
        s.append(",");
        s.append(Double.toString(z));
        s.append(")");

        return s.toString();
    }

    /**
     * Compares two DPoints with the precision of 0.000001 per coordinate.
     * @param other     other DPoint to compare.
     * @return True if each coordinate differs by less than the precision.
     */
    public boolean equals(Object other)
    {
        // The cast throws ClassCastException for a non-DPoint. A null argument passes the cast and
        // yields false.
        DPoint otherDPoint = (DPoint) other;

        // The tolerance is absolute and strict. (0,0,0) equals (0.0000009,0,0) but not
        // (0.000001,0,0). Equality is not transitive: a can equal b and b equal c while a differs
        // from c.
        double EPSILON = 0.000001;

        return (otherDPoint != null) &&
               Math.abs(otherDPoint.x - this.x) < EPSILON &&
               Math.abs(otherDPoint.y - this.y) < EPSILON &&
               Math.abs(otherDPoint.z - this.z) < EPSILON ;
    }
}
