/*
 * Image view subtype with no added behavior; PageView.removeImageOverlayViews finds its instances
 * and removes them from a page.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageOverlayView extends AppCompatImageView {

  public ImageOverlayView(Context context) {
    super(context);
  }

}
