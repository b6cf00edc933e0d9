package de.melrobex.signoapi.main.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Concrete type of {@link ZoomStateListener} holding a reference to its {@link MenuItem}.
 * Therefore it is an easy way to enable or disable menu items.
 */
public class MenuItemButton implements ZoomStateListener {
    private MenuItem menuItem;
    private int itemId;
    private Drawable icon;

    MenuItemButton(Menu aMenu, int aItemId, int src, Drawable aIcon) {
        // Apply necessary changes to UI components
        if (menuItem == null) {
            itemId = aItemId;
            // aItemId must exist in aMenu. findItem returns null otherwise, and setIcon then
            // throws.
            menuItem = aMenu.findItem(aItemId);
            menuItem.setIcon(src);
            icon = DrawableCompat.wrap(aIcon);
            menuItem.setIcon(icon);

        }
    }

    @Override
    public boolean isPositionVisible(int position) {
        // The position is compared against the menu item id.
        return itemId == position;
    }

    @Override
    public void disable() {
        // Apply necessary changes to UI components
        menuItem.setEnabled(false);
        DrawableCompat.setTint(icon, Color.GRAY);
    }

    public void enable() {
        // Apply necessary changes to UI components
        menuItem.setEnabled(true);
        DrawableCompat.setTint(icon, Color.BLACK);
    }

    /**
     * The polarity is inverted here: true disables the item.
     */
    @Override
    public void setEnabledState(boolean isDisabled) {
        if (isDisabled) {
            disable();
        } else {
            enable();
        }
    }

    /**
     * Opposite polarity to setEnabledState: true enables the item.
     */
    @Override
    public void setZoomMode(boolean isEnabled) {
        if (isEnabled) {
            enable();
        } else {
            disable();
        }
    }

    @Override
    public void release() {
        // After release, enable and disable throw because menuItem is null.
        menuItem = null;
    }
}
