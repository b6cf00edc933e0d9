/*
 * Extends ToolbarControl with a zoom-mode setter and a visibility query by page index.
 */
package de.melrobex.signoapi.main.ui;

public interface ZoomStateListener extends ToolbarControl {
  void setZoomMode(boolean isInZoomMode);

  boolean isPositionVisible(int pageIndex);

}
