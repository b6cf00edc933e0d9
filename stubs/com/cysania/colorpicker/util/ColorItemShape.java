// Stand-in for com.cysania.colorpicker (a renamed copy of a colour-picker library that no registry
// serves): shape in which the palette items of ColorAdapter are drawn.
package com.cysania.colorpicker.util;

public enum ColorItemShape {
    SQUARE,
    CIRCLE
}
