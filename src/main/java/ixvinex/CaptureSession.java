/*
 * Holds the state of one signature capture: its config, listener, a signature buffer and a point
 * list. It also records the screen orientation taken once at construction. The DisplayInfo
 * constructor sets up live capture with previewMode false. The Rect constructor sets previewMode
 * true and creates a pad DisplayInfo and a renderer. Fields the chosen constructor does not set
 * stay null: device in preview mode, and bounds, padDevice and renderer otherwise.
 */
package ixvinex;

import android.content.res.Resources;
import android.graphics.Rect;

import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.signing.ixvinex.SignatureCaptureDialog.SignatureCaptureListener;
import de.melrobex.signoapi.signing.ixvinex.SignatureImageRenderer;
import de.melrobex.signoapi.signing.ixvinex.SignaturePoints;

import app.imageutil.DisplayInfo;

import java.util.ArrayList;
import java.util.List;

public class CaptureSession {

    private final boolean pending;
    private final boolean previewMode;
    private DisplayInfo device;
    /**
     * The configuration orientation read at construction and returned by getOrientation. It does
     * not change on later rotations.
     */
    private final int buffer;
    private final SignaturePoints signatureBuffer;

    /**
     * The signature configuration.
     */
    private final STSignatureCaptureConfig config;
    private final SignatureCaptureListener listener;

    private SignatureImageRenderer renderer;
    private final List points;

    // for preview only
    private DisplayInfo padDevice;
    private Rect bounds;

    public int getOrientation() {
        return buffer;
    }

    public SignaturePoints getSignatureBuffer() {
        return signatureBuffer;
    }

    public CaptureSession(DisplayInfo device, boolean pending, STSignatureCaptureConfig config, SignatureCaptureListener listener) {
        this.pending = pending;
        this.previewMode = false;

        this.device = device;
        this.config = config;
        this.listener = listener;
        this.points = new ArrayList();
        this.buffer = getScreenOrientation();
        this.signatureBuffer = new SignaturePoints();
    }

    private int getScreenOrientation() {
        // This reads the system Resources, not the app's. The value is a Configuration constant
        // such as ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
        return Resources.getSystem().getConfiguration().orientation;
    }

    public STSignatureCaptureConfig getConfig() {
        return config;
    }

    public SignatureCaptureListener getListener() {
        return listener;
    }

    public DisplayInfo getPadDevice() {
        return padDevice;
    }

    public Rect getBounds() {
        return bounds;
    }

    public DisplayInfo getDevice() {
        return device;
    }

    public SignatureImageRenderer getRenderer() {
        return renderer;
    }

    /**
     * Returns the live raw list itself, so callers add points straight into the session.
     */
    public List getPoints() {
        return points;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public CaptureSession(Rect bounds, boolean pending, STSignatureCaptureConfig config, SignatureCaptureListener listener) {
        this.pending = pending;
        this.previewMode = true;

        this.config = config;
        this.bounds = bounds;
        this.listener = listener;
        this.padDevice = new DisplayInfo();
        this.renderer = new SignatureImageRenderer(pending);
        this.points = new ArrayList();

        this.buffer = getScreenOrientation();
        this.signatureBuffer = new SignaturePoints();
    }

}
