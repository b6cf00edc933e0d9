/*
 * Holds one annotation: index, name and bounds come from the constructor, while label and
 * description stay null until their setters run. The bounds reference cannot be reassigned, but
 * getBounds returns that same RectF object.
 */
package app.annotation;

import android.graphics.RectF;

public class Annotation {

    private final RectF bounds;
    private String name;
    private int index;
    private String label, description;

    public Annotation(int index, String name, RectF bounds) {
        this.index = index;
        this.name = name;
        this.bounds = bounds;
    }

    public RectF getBounds() {
        return bounds;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    public void setLabel(String newLabel) {
        label = newLabel;
    }

    public void setDescription(String desc) {
        description = desc;
    }
}
