// Stand-in for com.cysania.colorpicker (a renamed copy of a colour-picker library that no registry
// serves): told which palette item of ColorAdapter was clicked.
package com.cysania.colorpicker.listeners;

public interface OnColorItemClickListener {
    void onColorItemClick(int position);
}
