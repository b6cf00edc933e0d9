/*
 * Bare View subtype that PageView.removePlaceholderViews finds and removes from a page.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.view.View;

public class PlaceholderView extends View {

  public PlaceholderView(Context context) {
    super(context);
  }
}
