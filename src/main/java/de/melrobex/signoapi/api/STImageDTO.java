package de.melrobex.signoapi.api;

import android.graphics.Bitmap;

/**
 * Plain holder with no validation: page may be any int and any field may be null. The no-argument
 * constructor leaves image and rectDTO null and page 0.
 */
public class STImageDTO
{
    /**
     * The image used for drawing.
     */
    private Bitmap image;

    /**
     * Returns the used image or null if not available.
     *
     * @return The used image or null.
     */
    public Bitmap getImage()
    {
        return image;
    }

    /**
     * The page on which the image will be placed.
     */
    private int page;

    /**
     * Returns the page on which the image will be placed.
     *
     * @return The page on which the image will be placed.
     */
    public int getPage()
    {
        return page;
    }

    /**
     * The position and size of the image to place.
     */
    private STRectDTO rectDTO;

    /**
     * Returns the position and size of the image to place.
     *
     * @return The position and size of the image to place.
     */
    public STRectDTO getRectDTO()
    {
        return rectDTO;
    }

    /**
     * Sets the used image.
     * @param image The Image used for drawing.
     */
    public void setImage( Bitmap image )
    {
        // Stores the Bitmap reference itself, so recycling or changing it later affects this DTO.
        this.image = image;
    }

    /**
     * Sets the page on which the image will be placed.
     *
     * @param page The page on which the image will be placed.
     */
    public void setPage( int page )
    {
        this.page = page;
    }

    /**
     * Sets the position and size of the image to place.
     *
     * @param rectDTO The position and size of the image to place.
     */
    public void setRectDTO( STRectDTO rectDTO )
    {
        // The STRectDTO is likewise kept by reference, not copied.
        this.rectDTO = rectDTO;
    }

    /**
     * Creates a new empty image DTO.
     */
    public STImageDTO()
    {
    }

    /**
     * Creates an image DTO and initializes it with a page, a rectangle and an image.
     *
     * @param page      The page on which the image will be placed.
     * @param rectDTO   The position and size of the image to place.
     * @param image     The Image used for drawing.
     */
    public STImageDTO( int page, STRectDTO rectDTO, Bitmap image )
    {
        this.page = page;
        this.rectDTO = rectDTO;
        this.image = image;
    }
}
