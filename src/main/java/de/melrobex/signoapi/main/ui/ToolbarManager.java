package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import app.layout.ScaleController;
import de.melrobex.signoapi.R;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides all the functionality to manage buttons implicitly.
 */
public class ToolbarManager {

    private static final Logger LOG = Logger.getLogger("global");
    // button-controls
    private ToolbarControl backButton;
    private ZoomStateListener signButton;
    private ZoomStateListener saveButton;
    private ZoomStateListener signSummaryButton;

    private boolean saveDisabled;
    private boolean signDisabled;
    private boolean summaryHidden;
    private boolean locked;

    private Context context;

    private final int toolbarHeight;
    private RelativeLayout toolbarContainer;

    /**
     * @param aToolbarHeight  holds height of Toolbar-view
     * @param aContext        used as the root context of this class
     * @param aLayoutToolbar used to add layout-views to
     */
    public ToolbarManager(final int aToolbarHeight, final Context aContext, final RelativeLayout aLayoutToolbar) {
        // Starts with the summary hidden and both sign and save disabled until the setters change
        // them.
        context = aContext;
        toolbarHeight = aToolbarHeight;
        toolbarContainer = aLayoutToolbar;
        setSummaryHidden(true);
        signDisabled = true;
        setSaveDisabled(true);
    }

    /**
     * Creates the custom view used for the toolbar.
     *
     * @param aViewport used to align the view and anchor it to the toolbar
     * @return true if custom view was created successfully, false otherwise
     */
    public boolean setupToolbar(final ZoomableViewport aViewport) {

        // define custom view
        final LayoutInflater lInflater = LayoutInflater.from(context);
        // The toolbar layout is attached to the given container, so lView is that container.
        final View lView = lInflater.inflate(R.layout.signoapi_menu_toolbar, toolbarContainer, true);

        // find components
        final Toolbar toolbar = (Toolbar) lView.findViewById(R.id.tToolbar);

        // define button-controls
        backButton = new NavigationIconController(toolbar, R.drawable.signoapi_toolbar_back, R.drawable.signoapi_toolbar_back_pressed);

        // ensure toolbar is as high as given
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A top margin equal to the toolbar height places the viewport directly below the toolbar.
        relParams.setMargins(0, toolbarHeight, 0, 0);
        aViewport.setLayoutParams(relParams);

        toolbar.setLayoutParams(params);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setMinimumHeight(toolbarHeight);

        // context must be an AppCompatActivity. setSupportActionBar throws IllegalStateException
        // if the activity already has a window-provided action bar.
        try {
            // by now the context has always to be of instance AppCompatActivity
            ((AppCompatActivity) context).setSupportActionBar(toolbar);
        } catch (IllegalStateException exc) {
            LOG.log(Level.SEVERE, exc.getMessage(), exc);
            return false;
        }
        final ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();

        // hide application title
        if (actionBar != null) {
            actionBar.setTitle(null);
            // The back button always starts disabled once the action bar exists.
            backButton.disable();
        }
        LOG.log(Level.FINEST, "Toolbar created.");
        return true;
    }

    /**
     * @see MenuItemButton#isPositionVisible(int)
     */
    public boolean isSignButton(int selectedId) {
        // Valid only after inflateMenuItems has run, because signButton is null before that.
        return signButton.isPositionVisible(selectedId);
    }

    /**
     * @see MenuItemButton#isPositionVisible(int)
     */
    public boolean isSummaryButton(int selectedId) {
        return signSummaryButton.isPositionVisible(selectedId);
    }

    public void setSummaryHidden(boolean shouldDisable) {
        summaryHidden = shouldDisable;
    }

    public void setSaveDisabled(boolean shouldDisable) {
        saveDisabled = shouldDisable;
    }

    public void setSignDisabled(boolean shouldDisable) {
        signDisabled = shouldDisable;
    }

    /**
     * Inflates the menu & sets up necessary listeners.
     *
     * @param menu holds the menu items
     */
    public void inflateMenuItems(final Menu menu) {
        // define icon-buttons
        signButton = new MenuItemButton(menu, R.id.sign_button, R.drawable.signoapi_toolbar_sign, AppCompatResources.getDrawable(context, R.drawable.signoapi_toolbar_sign));
        signSummaryButton = new MenuItemButton(menu, R.id.sign_summary_button, R.drawable.signoapi_toolbar_sign_summary, AppCompatResources.getDrawable(context, R.drawable.signoapi_toolbar_sign_summary));
        saveButton = new MenuItemButton(menu, R.id.save_button, R.drawable.signoapi_toolbar_save, AppCompatResources.getDrawable(context, R.drawable.signoapi_toolbar_save));
        // The zoom-mode calls that follow decide the final state of the menu buttons. The back
        // button only gets this call.
        backButton.setEnabledState(saveDisabled);
        signSummaryButton.setEnabledState(saveDisabled);
        saveButton.setEnabledState(saveDisabled);
        signButton.setEnabledState(saveDisabled);
        signButton.setZoomMode(!signDisabled);
        signSummaryButton.setZoomMode(!summaryHidden);
        // Save is enabled only while ScaleController.isLocked() returns true.
        saveButton.setZoomMode(ScaleController.isLocked());

        // Applied last, so a lock overrides every earlier state.
        if (locked) {
            // toolbar is locked, so no button may be pressed
            signButton.setZoomMode(false);
            signSummaryButton.setZoomMode(false);
            saveButton.setZoomMode(false);
        }
    }

    public boolean isSaveButton(int selectedId) {
        return saveButton.isPositionVisible(selectedId);
    }

    /**
     * The argument is inverted: true clears the lock. It takes effect at the next
     * inflateMenuItems.
     */
    public void setUnlocked(boolean b) {
        this.locked = !b;
    }

    /**
     * Invalidates this instance.
     * Further calls may lead to null-exceptions.
     */
    public void release() {
        LOG.log(Level.FINEST, "Called release.");
        // After this, setupToolbar and inflateMenuItems can no longer run, because context is
        // null.
        context = null;
        toolbarContainer = null;
        if (backButton != null) {
            backButton.release();
            backButton = null;
        }
    }
}
