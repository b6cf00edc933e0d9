package de.melrobex.signoapi.api;

import android.graphics.RectF;

/**
 * Represents a DTO of a rectangle.
 */
public class STRectDTO
{
    /**
     * Defines the used measurement unit.
     */
    public enum Unit
    {
        UnitPoints(0),

        /**
         * Keeps the same value 1 as UnitMillimetres, so getValue cannot tell them apart, though
         * the two constants are not equal.
         */
        @Deprecated
        UnitMilimetres(1),

        UnitMillimetres(1),

        UnitInches(2);

        private final int value;

        public int getValue()
        {
            return value;
        }

        Unit( int value )
        {
            this.value = value;
        }
    }

    private RectF rectangle;

    /**
     * Returns the represented rectangle.
     *
     * @return The represented rectangle.
     */
    public RectF getRectangle()
    {
        return rectangle;
    }

    private Unit unit;

    /**
     * Returns the used measurement unit.
     *
     * @return The used measurement unit.
     */
    public Unit getUnit()
    {
        return unit;
    }

    /**
     * Sets the represented rectangle.
     *
     * @param rectangle The rectangle to use.
     */
    public void setRectangle( RectF rectangle )
    {
        this.rectangle = rectangle;
    }

    /**
     * Sets the used measurement unit.
     *
     * @param unit The measurement unit to use.
     */
    public void setUnit( Unit unit )
    {
        this.unit = unit;
    }

    /**
     * Leaves rectangle and unit null.
     */
    public STRectDTO()
    {
    }

    /**
     * Creates a new rectangle DTO with the given values.
     */
    public STRectDTO( RectF rectangle, Unit unit )
    {
        // Stores the RectF itself, not a copy, so later edits to it show through.
        this.rectangle = rectangle;
        this.unit = unit;
    }
}
