package ixvinex;

/**
 * This class represents the pen sample.
 */
public class PenSample {
    
    /**
     * All fields start at 0. A velocity of 0 matters downstream: the biometric encoder starts a
     * new stroke at every such sample.
     */
    private short pressure = 0;
    private short tilt = 0;
    private short velocity = 0;
    /**
     * The encoder writes the timestamp as four little-endian bytes. Pressure, tilt and velocity
     * are widened to four bytes too, with sign extension.
     */
    private int timestamp = 0;

   public short getVelocity() {
        return velocity;
    }
    
    /**
     * Sets the pressure value.
     * @param value the pressure value.
     */
    public void setPressure( short value ) {
        pressure = value;
    }
    
    /**
     * Gets the pressure value.
     * @return the pressure value.
     */
    public short getPressure() {
        return pressure;
    }

    /**
     * Gets the tilt value.
     * @return  the tilt value.
     */
    public short getTilt() {
        return tilt;
    }    

    /**
     * Sets the velocity of the pen sample.
     * @param value the velocity of the pen sample.
     */
    public void setVelocity( short value ) {
        velocity = value;
    }
    
    /**
     * Gets the timestamp of the pen sample.
     * @return the timestamp of the pen sample.
     */
    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the tilt value.
     * @param value the tilt value.
     */
    public void setTilt( short value ) {
        tilt = value;
    }
    
    /**
     * Sets the timestamp.
     * @param value the timestamp.
     */
    public void setTimestamp( int value ) {
        timestamp = value;
    }    

    /**
     * Constructor.
     */    
    public PenSample(){}
 
    /**
     * Constructor.
     * @param pressure the current pressure.
     * @param tilt the current tilt value.
     * @param velocity the current velocity.
     * @param timestamp the sampling timestamp.
     */
    public PenSample( short pressure, short tilt, short velocity, int timestamp ) {
        setPressure( pressure );
        setTilt( tilt );
        setVelocity( velocity );
        setTimestamp( timestamp );
    }
}
