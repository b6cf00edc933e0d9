package de.melrobex.signoapi.api;

import android.graphics.Color;

/**
 * A complete configuration of the notes used to produce a stroke output.
 */
public class STNotesConfig
{
    /**
     * Defaults are blue and width 3. No setter checks its argument, so zero or negative widths are
     * stored as given.
     */
    private int strokeColor = Color.BLUE;

    /**
     * Gets the stroke color for this configuration.
     * @return      The stroke color as integer.
     */
    public int getStrokeColor()
    {
        return strokeColor;
    }

    private float strokeWidth = 3;

    /**
     * Gets the stroke width for this configuration.
     * @return      The stroke width.
     */
    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    /**
     * Sets a stroke color for this configuration.
     * @param color     The color to set.
     */
    public void setStrokeColor( int color )
    {
        strokeColor = color;
    }

    /**
     * Sets a stroke width for this configuration.
     * @param width     The width to set.
     */
    public void setStrokeWidth( float width )
    {
        strokeWidth = width;
    }

    /**
     * Sets a stroke color for this configuration.
     * @param color     The color to set.
     * @return          This configuration object.
     */
    public STNotesConfig withStrokeColor( int color )
    {
        // Mutates and returns this same object, so a chained config shared elsewhere changes for
        // every holder.
        this.strokeColor = color;
        return this;
    }

    /**
     * Sets a stroke width for this configuration.
     * @param width     The width to set.
     * @return          This configuration object.
     */
    public STNotesConfig withStrokeWidth( float width )
    {
        this.strokeWidth = width;
        return this;
    }
}
