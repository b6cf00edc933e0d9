/*
 * Holds the data shared by every form field description: type, name, page, rectangle and required
 * flag, each with a getter and setter. Subclasses pass their fixed type through the protected
 * constructors. The four-argument constructor leaves isRequired false.
 */
package de.melrobex.signoapi.api;

import android.graphics.Rect;

public abstract class STFormFieldInfoDTO
{
    public STFormFieldType getFormFieldType() { return formFieldType; }

    public String getName()
    {
        return name;
    }

    public int getPage() { return page; }

    public Rect getRectangle() { return rectangle; }

    public boolean isRequired() { return isRequired; }

    public void setFormFieldType(STFormFieldType formFieldType) { this.formFieldType = formFieldType; }

    public void setName(String name) { this.name = name; }

    public void setPage(int page) { this.page = page; }

    public void setRectangle(Rect rectangle) { this.rectangle = rectangle; }

    public void setRequired(boolean required) { isRequired = required; }

    private boolean isRequired;

    private STFormFieldType formFieldType;

    private String name;

    private int page;

    private Rect rectangle;

    protected STFormFieldInfoDTO( String name )
    {
        this.name = name;
    }

    /**
     * Only the type is set, so name and rectangle stay null and page stays 0 until the setters are
     * called.
     */
    protected STFormFieldInfoDTO( STFormFieldType formFieldType )
    {
        this.formFieldType = formFieldType;
    }

    protected STFormFieldInfoDTO(String name, STFormFieldType type, int page, Rect rectangle )
    {
        this (name);

        this.formFieldType = type;
        this.page = page;
        this.rectangle = rectangle;
    }

    /**
     * The editable subclass uses this constructor. It sets everything the four-argument form sets
     * and also stores the required flag.
     */
    protected STFormFieldInfoDTO( String name, STFormFieldType type, int page, Rect rectangle, boolean required )
    {
        this (name);

        this.page = page;
        this.rectangle = rectangle;
        this.isRequired = required;
        this.formFieldType = type;
    }
}
