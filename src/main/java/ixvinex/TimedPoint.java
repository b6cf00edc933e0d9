/*
 * A 2D point that carries either a timestamp or a pressure, depending on which constructor is
 * used; the other field stays 0.
 */
package ixvinex;

/**
 * A point with a timestamp.
 */
public class TimedPoint {


    private float x;
    private float y;
    private float pressure;
    private long timestamp;


    public TimedPoint(float x, float y, long timestamp) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }


    private float distanceTo(TimedPoint destinationPoint) {
        return (float) Math.sqrt(Math.pow(x - destinationPoint.x, 2) + Math.pow(y - destinationPoint.y, 2));
    }

    /**
     * Return the speed from this point to destinationPoint.
     * Returns -1 if invalid.
     *
     * @param destinationPoint another point
     */
    public float speedTo(TimedPoint destinationPoint) {
        float distance = distanceTo(destinationPoint);
        long period = this.timestamp - destinationPoint.timestamp;

        // Speed is distance divided by this.timestamp − destinationPoint.timestamp. For example,
        // (3,4) at time 10 against (0,0) at time 5 gives 5 / 5 = 1. If the destination has the
        // later timestamp, the result is negative. When the points coincide or the timestamps are
        // equal, the result is −1.
        return (distance != 0f && period != 0) ? distance / period : -1f;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getPressure() {
        return pressure;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setX(float x) {
        this.x = x;
    }


    public TimedPoint(float x, float y, float pressure) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }
}
