/*
 * Switches a toolbar's navigation icon between two drawable resources: the close icon while in
 * zoom mode and the menu icon otherwise. release drops the toolbar reference, so every icon method
 * has to run before it.
 */
package de.melrobex.signoapi.main.ui;

import androidx.appcompat.widget.Toolbar;

public class NavigationIconController implements ToolbarControl {
  private Toolbar toolbar;
  private final int menuIconRes;
  private final int closeIconRes;

  NavigationIconController(
		  final Toolbar toolbar, final int menuIconRes,
		  final int closeIconRes) {
    this.toolbar = toolbar;
    this.menuIconRes = menuIconRes;
    this.closeIconRes = closeIconRes;
  }

  @Override
  public void setEnabledState(final boolean isZoomMode) {
    // A true argument means zoom mode, which shows the close icon rather than the menu icon.
    if (isZoomMode) {
      disable();
    } else {
      showMenuIcon();
    }
  }

  @Override
  public void disable() {
    toolbar.setNavigationIcon(closeIconRes);
  }

  public void showMenuIcon() {
    toolbar.setNavigationIcon(menuIconRes);
  }

  @Override
  public void release() {
    toolbar = null;
  }

}
