// Stand-in for com.cysania.colorpicker (a renamed copy of a colour-picker library that no registry
// serves): one colour of the palette and whether it is the selected one.
package com.cysania.colorpicker;

public class ColorPaletteItemModel {
    private int color;
    private boolean selected;

    public ColorPaletteItemModel(int color, boolean selected) {
        this.color = color;
        this.selected = selected;
    }

    public int getColor() {
        return color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
