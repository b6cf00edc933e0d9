package signature2;

public class FloatPoint {
    private float x;
    private float y;

    FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;
        if (o.getClass() != getClass())
            return false;
        FloatPoint r = (FloatPoint) o;
        // Two points count as equal when each coordinate differs by less than 0.0000001.
        boolean f1 = (Math.abs(x - r.getX()) < 0.0000001);
        boolean f2 = (Math.abs(y - r.getY()) < 0.0000001);
        return f1 && f2;
    }

    public int hashCode() {
        int hash = 7;
        // Combines the coordinate hashes as (7 + h(x)) * 7 + h(y), with int overflow
        // wrapping.
        hash = hash + coordHash(x);
        hash = hash * 7 + coordHash(y);
        return hash;
    }

    // Distinct floats with magnitude above 1 are never within the tolerance of each other,
    // so only coordinates with magnitude up to 1 share one hash value.
    private static int coordHash(float v) {
        return Math.abs(v) <= 1f ? 0 : Float.floatToIntBits(v);
    }


    public String toString() {
        return "(x,y)=" + x + "," + y;
    }



}
