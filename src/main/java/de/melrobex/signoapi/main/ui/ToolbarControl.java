package de.melrobex.signoapi.main.ui;

/**
 * Interface for the control of the toolbar.
 */
public interface ToolbarControl {
    /**
     * Disables given toolbar-control.
     */
    void disable();

    /**
     * Sets the enabled state of this control.
     *
     * @param aIsEnabled state to apply
     */
    void setEnabledState(boolean aIsEnabled);

    /**
     * Releases all resources.
     */
    void release();
}
