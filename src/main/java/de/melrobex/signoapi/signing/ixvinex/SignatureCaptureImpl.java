package de.melrobex.signoapi.signing.ixvinex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STSignatureCapture;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureCaptureNotifier;
import de.melrobex.signoapi.common.STSignatureCaptureException;

import messages.ErrorMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of the {@link STSignatureCapture} interface.
 * Handles all signature capturing related tasks.
 */
public class SignatureCaptureImpl implements STSignatureCapture {
    /**
     * An instance of this class. Can be null.
     */
    private static STSignatureCapture instance = null;

    /**
     * The context where this class is running in. Can be null.
     */
    private Context context;

    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * The dialog which displays the capturing view.
     */
    private SignatureCaptureDialog dialog;

    /**
     * The notifier which notifies about the result of the capturing process.
     */
    private STSignatureCaptureNotifier notifier;

    /**
     * The fragment manager.
     */
    private FragmentManager fragmentManager;

    /**
     * The capturing view configuration.
     */
    private STSignatureCaptureConfig config;

    /**
     * The size and position of the capturing view.
     */
    private Rect dialogBounds;

    /**
     * The license key.
     */
    private String licenseKey;

    /**
     * Creates a {@link SignatureCaptureImpl} instance.
     *
     * @param c - the context
     * @throws STSignatureCaptureException - in the case where an irrecoverable error has ocurred.
     */
    private SignatureCaptureImpl(Context c) throws STSignatureCaptureException {
        super();

        // A null context is rejected here, so getInstance leaves the instance field unset and
        // rethrows.
        if(c == null) {
            String msg = ErrorMessages.noInstanceMessage("STSignatureCapture", "Context is null");

            LOGGER.log(Level.SEVERE, msg);

            throw new STSignatureCaptureException(msg);
        } else if(!(c instanceof Activity)) {
            String msg = ErrorMessages.noInstanceMessage("STSignatureCapture", "Invalid context. No activity context.");

            LOGGER.log(Level.SEVERE, msg);

            throw new STSignatureCaptureException(msg);
        }

        context = c;

        // AppCompatActivity is required because startSignatureCapture and isContextDestroyed cast
        // the context to it.
        if(!(context instanceof AppCompatActivity))
            throw new STSignatureCaptureException("STSignatureCapture instance could not be created.");

        LOGGER.log(Level.FINEST, "STSignatureCapture instance created.");
    }

    /**
     * Releases the {@link STSignatureCapture} instance.
     */
    public static void releaseInstance() {
        // Calling this when no instance exists does nothing.
        if(SignatureCaptureImpl.instance == null)
            return;

        ((SignatureCaptureImpl) SignatureCaptureImpl.instance).reset();

        // Cleared after reset so the next getInstance call builds a fresh object.
        SignatureCaptureImpl.instance = null;
    }

    /**
     * Releases the dialog and the fragment manager.
     */
    private void releaseDialog() {
        // Unlike reset, this keeps the notifier and context, so the same instance can start
        // another capture.
        if(dialog !=null){
            dialog.releaseResources();
            dialog =null;
        }

        this.fragmentManager = null;
    }

    /**
     * Configures the {@link SignatureCaptureDialog}.
     *
     * @param rect - Dialog bounds.
     * @param cfg - Capture view configuration.
     */
    @Override
    public void configureDialog(Rect rect, STSignatureCaptureConfig cfg) {
        // These values are only read by startSignatureCapture. Set them before that call; a dialog
        // already shown does not see later changes.
        dialogBounds = rect;
        config = cfg;

        LOGGER.log(Level.FINEST, "Called configureDialog().");
    }

    /**
     * Transfers the signature data as byte array.
     *
     * @return The signature as byte array.
     */
    @Override
    public byte[] getSignData() {
        LOGGER.log(Level.FINEST, "Called getSignData().");

        // The dialog is null before the first capture and after an OK or CANCEL result. Read the
        // data from within the notifier callback.
        if(dialog ==null)
            return null;

        return dialog.getSignatureData();
    }

    /**
     * Returns the captured signature rendered as an image.
     *
     * @return The signature image, or null if no dialog exists.
     * @throws STSignatureCaptureException if the image could not be rendered.
     */
    @Override
    public byte[] getSignatureImage(float signatureWidth, float signatureHeight, int imageWidth, int imageHeight) throws STSignatureCaptureException {
        LOGGER.log(Level.FINEST, "Called getSignatureImage()");

        if(dialog ==null)
            return null;

        return dialog.generateSignature(signatureWidth, signatureHeight, imageWidth, imageHeight);
    }

    /**
     * Returns the captured signature rendered as an image.
     *
     * @deprecated Replaced by {@link #getSignatureImage(float, float, int, int)}.
     */
    @Override
    public byte[] getSignautureImage(float a, float b, int c, int d) throws STSignatureCaptureException {
        return getSignatureImage(a, b, c, d);
    }

    /**
     * Resizes the signature capture dialog.
     */
    @Override
    public void resizeCaptureDialog() {
        // Requires a dialog created by startSignatureCapture.
        this.dialog.reenableCapture();
    }

    /**
     * Sets the license key.
     *
     * @param key the license key to set, can be null.
     */
    @Override
    public void setLicenseKey(String key) {
        LOGGER.log(Level.FINEST, "Called setLicenseKey().");

        licenseKey = key;
    }

    /**
     * Sets the notifier which is notified about the result of the capturing process.
     *
     * @param notifier the notifier instance.
     */
    @Override
    public void setSignatureCaptureNotifier(STSignatureCaptureNotifier notifier) {
        this.notifier = notifier;

        LOGGER.log(Level.FINEST, "Called setSignatureCaptureNotifier().");
    }

    /**
     * Starts the signature capturing process. Enables the signature capturing mode.
     * If the dialog is already added nothing else happens.
     *
     * @throws STSignatureCaptureException - in the case if an irrecoverable error has ocurred.
     */
    @Override
    public void startSignatureCapture() throws STSignatureCaptureException {
        LOGGER.log(Level.FINEST, "Called startSignatureCapture().");

        // Every call builds a new dialog and replaces the field. The licence key, bounds and
        // config are taken as they are at this moment.
        dialog = SignatureCaptureDialog.createWithLicence(licenseKey, context, dialogBounds, config, new SignatureCaptureDialog.SignatureCaptureListener() {
            /**
             * Checks if a notifier is set.
             *
             * @return true if a notifier is set, otherwise false.
             */
            private boolean isNotifierSet() {
                return notifier != null;
            }

            /**
             * Notifies about the result of the capturing process.
             *
             * @param event  The {@link SignatureCaptureDialog.CaptureEvent} instance.
             * @param points The {@link SignaturePoints} instance which contains the signature.
             */
            @Override
            public void onCaptureResult(SignatureCaptureDialog.CaptureEvent event, SignaturePoints points) {
                // Events other than OK and CANCEL leave the dialog in place.
                if(event == SignatureCaptureDialog.CaptureEvent.OK) {
                    // The notifier runs before releaseDialog, so capturingConfirmed can still call
                    // getSignData or getSignatureImage.
                    notifyConfirmed(points.getPoints().size());

                    releaseDialog();
                } else if(event == SignatureCaptureDialog.CaptureEvent.CANCEL) {
                    notifyCancelled();

                    releaseDialog();
                }
            }

            @Override
            public void onLicenceError(STLicenceError error) {
                // A licence error is only reported. The dialog is not released.
                if(isNotifierSet())
                    notifier.notifyLicenceStatus(error);
            }

            /**
             * Notifies about the confirmed signature.
             *
             * @param count The number of captured points.
             */
            private void notifyConfirmed(int count) {
                if(isNotifierSet())
                    notifier.capturingConfirmed(count);
            }

            /**
             * Notifies about the cancelled signature capture.
             */
            private void notifyCancelled() {
                if(isNotifierSet())
                    notifier.capturingCancelled();
            }
        });

        // Nothing more is done if the dialog is already attached to a fragment manager.
        if(dialog.isAdded())
            return;

        // The cast holds because the constructor accepted only an AppCompatActivity.
        fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();

        // A fragment transaction committed after the state is saved throws IllegalStateException.
        // Checking first reports it as a capture exception instead.
        if(fragmentManager.isStateSaved()) {
            LOGGER.log(Level.SEVERE, "The signature capture dialog could not be displayed because the activity is not in the foreground or has been destroyed.");

            throw new STSignatureCaptureException("The signature capture dialog could not be displayed because the activity is not in the foreground or has been destroyed.");
        }

        // The tag identifies this dialog within the activity's fragment manager.
        dialog.show(fragmentManager, "SignDialog");
    }

    /**
     * Creates a new {@link STSignatureCapture} instance.
     *
     * For the first call the new created instance will be set as instance.
     *
     * If the previous instance context is destroyed, we build a new instance.
     *
     * @param c — the context.
     * @return A new {@link STSignatureCapture} instance or the old instance.
     * @throws STSignatureCaptureException — in the case if an irrecoverable error has ocurred.
     */
    public static STSignatureCapture getInstance(Context c) throws STSignatureCaptureException {
        // For the first call, instance is null.
        if (SignatureCaptureImpl.instance == null) {
            // The first call creates the instance from the given context.
            SignatureCaptureImpl.instance = new SignatureCaptureImpl(c);
        // Build a new instance if the previous instance context is destroyed.
        } else if(isContextDestroyed(((SignatureCaptureImpl)SignatureCaptureImpl.instance).getContext())) {
            // The old instance is reset first, so its dialog resources are released before it is
            // replaced.
            SignatureCaptureImpl.releaseInstance();

            SignatureCaptureImpl.instance = new SignatureCaptureImpl(c);
        }

        // If the stored activity is not destroyed, the existing instance is returned even when a
        // different context was passed.
        return SignatureCaptureImpl.instance;
    }

    /**
     * Checks if the context has been destroyed. Returns false if
     * the context is null.
     *
     * @param context The {@link Context} instance.
     * @return true if destroyed otherwise false.
     */
    private static boolean isContextDestroyed(Context context) {
        // The cast relies on the constructor having accepted only an AppCompatActivity.
        if (context != null)
            return ((AppCompatActivity)context).isDestroyed();

        return false;
    }

    /**
     * Returns the current activity context.
     *
     * @return The {@link Context} instance.
     */
    private Context getContext() {
        return context;
    }

    /**
     * Resets this signature capture class to the state before
     * the signature capture has been started.
     */
    public void reset() {
        // Unlike releaseDialog, this also drops the notifier and context, so this object cannot
        // start another capture.
        if(dialog != null) {
            dialog.releaseResources();

            dialog = null;
        }

        notifier = null;
        fragmentManager = null;
        context = null;
    }
}
