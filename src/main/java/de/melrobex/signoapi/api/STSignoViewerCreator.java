package de.melrobex.signoapi.api;

import android.content.Context;

import app.signing.SignoViewerFragment;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds at most one shared viewer: createSignoViewer reuses it, newInstance replaces it, and
 * releaseSignoViewer destroys it.
 */
public class STSignoViewerCreator {

    /**
     * Logger instance.
     */
    private static final Logger LOGGER = Logger.getLogger("global");

    /**
     * Instance of {@link  STSignoViewer}.
     */
    private static volatile STSignoViewer instance = null;

    private STSignoViewerCreator() {
        // Throws even when this constructor is called through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Creates a {@link STSignoViewer}  instance.
     * If an instantiation already exists, the old module is returned.
     *
     * @param context Application context.
     * @return a instance of the type {@link STSignoViewer}.
     * @throws STSignoViewerException if the viewer cannot be created.
     */
    public static STSignoViewer createSignoViewer(Context context)
            throws STSignoViewerException {

        // The context is only used when no viewer is stored yet.
        if (instance == null) {
            synchronized (STSignoViewerCreator.class) {
                if (instance == null) {
                    instance = SignoViewerFragment.create(context);
                }
            }
        }
        return instance;
    }

    /**
     * This method always creates a new {@link STSignoViewer} instance.
     *
     * @param context Application context.
     * @return new instance of {@link STSignoViewer}.
     * @throws STSignoViewerException if the viewer cannot be created.
     */

    public static STSignoViewer newInstance(Context context) throws STSignoViewerException {
        synchronized (STSignoViewerCreator.class) {
            // Replaces the stored viewer without destroying the previous one. releaseSignoViewer
            // reaches only the newest viewer.
            return instance = SignoViewerFragment.create(context);
        }
    }

    /**
     * Releases signoAPI viewer.
     */
    public static void releaseSignoViewer() {

        if (instance == null) {
            return;
        }

        // This cast holds because every stored viewer comes from SignoViewerFragment.create.
        SignoViewerFragment fragment =
                (SignoViewerFragment) instance;

        fragment.destroyViewer();

        // Cleared after destroyViewer, so the next createSignoViewer builds a new viewer.
        instance = null;

        LOGGER.log(Level.FINEST, "STSignoViewer instance released.");

    }
}
