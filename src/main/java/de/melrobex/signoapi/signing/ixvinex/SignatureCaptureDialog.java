/*
 * Shows a signature pad as a dialog and hands the drawn points back through a listener. A static
 * factory sets fields directly; onCreate packs those into a CaptureSession for the ViewModel
 * factory. onCreateView inflates a full-screen or plain layout and observes the session to restore
 * the fields. onResume and the rotation hooks then size and position the window, either from the
 * bounds rectangle or from the source display size. Bitmaps for the drawing view come from
 * GlideBitmapPool and are kept in a list shared with the session, reused by matching size and
 * freed by recycleBitmaps.
 */
package de.melrobex.signoapi.signing.ixvinex;

import licence.CheckResult;
import licence.LicenceManager;
import licence.LicenceProducts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.imageutil.DisplayInfo;
import app.imageutil.DisplayUtils;

import biometric.BiometricEncryptor;

import com.glidebitmappool.GlideBitmapPool;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.common.STSignatureCaptureException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixvinex.CaptureSession;
import ixvinex.CaptureViewModel;
import ixvinex.CaptureViewModelFactory;

public class SignatureCaptureDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Needs bitmaps to be set, which happens only when the session observer first runs. An empty
     * list goes straight to the pool; otherwise a same-sized bitmap already in the list is reused
     * before a new one is taken.
     */
    private Bitmap getSignatureBitmap(int width, int height) {
        return hasNoBitmaps() ? createBitmap(width, height) : findOrCreateBitmap(width, height);
    }

    private static final Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * OK is sent with the filled controller, CANCEL with null, and CAPTURE_STARTED with null when
     * the view reports that drawing began.
     */
    public enum CaptureEvent {
        OK,
        CANCEL,
        CAPTURE_STARTED
    }

    public interface SignatureCaptureListener {

        void onCaptureResult(CaptureEvent captureEvent, SignaturePoints signatureController);

        void onLicenceError(STLicenceError licenceError);
    }

    private SignatureCaptureListener listener;

    /**
     * Replaced from the session on each observer delivery, filled on confirm, and set to null by
     * releaseResources.
     */
    private SignaturePoints captureController;

    private STSignatureCaptureView signatureView;

    /**
     * Raw list of Bitmap objects that each read casts to Bitmap; it is the session's list, so
     * entries survive re-creation of the view.
     */
    private List bitmaps;

    private SignatureImageRenderer signatureGenerator;

    private STSignatureCaptureConfig config;
    /**
     * True for createWithLicence, where the window follows bounds. False for createFromSource,
     * where it is sized from signatureSource.
     */
    private boolean rectBased;
    /**
     * createWithLicence starts this at true and checkLicence overwrites it with the real result.
     */
    private boolean licenceError;
    private Rect bounds;

    private CaptureViewModel viewModel;

    /**
     * Orientation stored in the session, compared with the current system value to detect
     * rotation.
     */
    private int orientation;

    private DisplayInfo signatureSource;
    /**
     * Pad device info from the session that getSignatureData passes into the encrypted payload.
     */
    private DisplayInfo cachedSource;

    /**
     * ARGB_8888 uses 4 bytes per pixel, so an 800×400 view needs 1,280,000 bytes.
     */
    private Bitmap obtainPooledBitmap(int width, int height) {
        return GlideBitmapPool.getBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private Bitmap findOrCreateBitmap(int width, int height) {
        Bitmap bitmap = findExistingBitmap(width, height);
        if (bitmap == null) {
            return createBitmap(width, height);
        }
        return bitmap;
    }

    private int getOrientation() {
        // Reads the system configuration rather than this fragment's, so it works even when the
        // fragment is not attached.
        return Resources.getSystem().getConfiguration().orientation;
    }

    private int getPenColor() {
        // A non-null config wins over the view's own pen colour; the same rule applies to width
        // below, where config gives dp converted to whole pixels.
        return config != null ? config.getSignatureColor() : signatureView.getPenColor();
    }

    private int getPenWidth() {
        return config != null ? DisplayUtils.dpToPxInt(config.getLineWidth())
                : (int) signatureView.getPenSize();
    }

    private Size getScreenSize() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    private Window getDialogWindow() {
        // Null before the dialog exists or after it is gone, so every layout method returns early
        // on null.
        if (getDialog() == null) return null;
        return getDialog().getWindow();
    }

    private boolean hasNoConfig() {
        return config == null;
    }

    private boolean hasNoBounds() {
        return bounds == null;
    }

    private boolean hasNoBitmaps() {
        return bitmaps.isEmpty();
    }

    private boolean orientationChanged() {
        return orientation != getOrientation();
    }

    /**
     * Keeps the bounds size but centres it on screen. With a 1080×1920 screen and 800×400 bounds,
     * x = 140 and y = 760. START|TOP gravity makes x and y offsets from the top-left corner.
     * bounds must be non-null, which applyLayout checks first.
     */
    private void applyCenteredLayout() {
        Size screenSize = getScreenSize();
        Window dialogWindow = getDialogWindow();
        if (dialogWindow == null) return;
        WindowManager.LayoutParams locParams = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.START | Gravity.TOP);
        locParams.width = bounds.width();
        locParams.height = bounds.height();
        locParams.x = (screenSize.getWidth() - locParams.width) / 2;
        locParams.y = (screenSize.getHeight() - locParams.height) / 2;
        dialogWindow.setAttributes(locParams);
    }

    private void applyStyle() {
        // setStyle only affects a dialog created afterwards, so this is called from onCreate.
        if (viewModel.isFullScreen()) {
            setStyle(STYLE_NORMAL, R.style.fullScreenDialogStyle);
        } else {
            setStyle(STYLE_NORMAL, androidx.appcompat.R.style.Theme_AppCompat_Dialog);
        }
    }

    /**
     * Places the window exactly at the bounds rectangle; START|TOP gravity makes left and top
     * absolute screen offsets.
     */
    private void applyBoundsLayout() {
        Window dialogWindow = getDialogWindow();
        if (dialogWindow == null) return;
        WindowManager.LayoutParams locParams = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.START | Gravity.TOP);
        locParams.width = bounds.width();
        locParams.height = bounds.height();
        locParams.x = bounds.left;
        locParams.y = bounds.top;
        dialogWindow.setAttributes(locParams);
    }

    private void applyFullScreenLayout() {
        Window dialogWindow = getDialogWindow();
        if (dialogWindow == null) return;
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void releaseSignatureView() {
        if (signatureView != null) {
            signatureView.clearAllPoints();
            signatureView = null;
        }
    }

    /**
     * Returns null when nothing was drawn. Otherwise it combines the points with the pad device
     * info, the biometric flag and the current view size.
     */
    byte[] getSignatureData() {
        if (captureController.getPoints().isEmpty()) return null;
        return BiometricEncryptor.buildPayload(captureController.getPoints(), cachedSource,
                isBiometricCapturing(),
                new Size(signatureView.getWidth(), signatureView.getHeight()));
    }

    @Override
    public void onClick(View view) {
        // Confirm copies the view's points into the controller before notifying and dismissing.
        // Rect-based mode uses updateData without colour and width; source mode uses setData and
        // includes them.
        if (view.getId() == R.id.confirmBtn) {
            if (rectBased) {
                captureController.updateData(signatureView.getAlSigPoint(),
                        signatureView.getDrawPoints(),
                        new Size(signatureView.getWidth(), signatureView.getHeight()),
                        isBiometricCapturing());
            } else {
                captureController.setData(signatureView.getAlSigPoint(),
                        signatureView.getDrawPoints(), getPenColor(), getPenWidth(),
                        new Size(signatureView.getWidth(), signatureView.getHeight()),
                        isBiometricCapturing());
            }
            listener.onCaptureResult(CaptureEvent.OK, captureController);
            dismiss();
        } else if (view.getId() == R.id.cancelBtn) {
            listener.onCaptureResult(CaptureEvent.CANCEL, null);
            dismiss();
        } else if (view.getId() == R.id.retryBtn) {
            // Retry clears only the drawing and sends no event to the listener.
            signatureView.clearSignature();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaptureViewModelFactory factory;
        // On first creation the session carries the values set by the static factory. When the
        // ViewModel already exists, ViewModelProvider returns it without using this factory, so a
        // re-created fragment with default fields gets its stored session back.
        if (rectBased) {
            factory = new CaptureViewModelFactory(
                    new CaptureSession(bounds, licenceError, config, listener));
        } else {
            factory = new CaptureViewModelFactory(
                    new CaptureSession(signatureSource, licenceError, config, listener));
        }
        viewModel = new ViewModelProvider(this, factory).get(CaptureViewModel.class);
        applyStyle();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view;
        if (viewModel.isFullScreen()) {
            view = inflater.inflate(R.layout.signoapi_fullscreen_capture_dialog, container, false);
        } else {
            view = inflater.inflate(R.layout.signoapi_capture_dialog, container, false);
        }
        // Observers run only once the view lifecycle is started, after signatureView is assigned
        // below. The observer therefore restores all fields from the session and configures the
        // view.
        viewModel.getSessionLiveData().observe(getViewLifecycleOwner(), session -> {
            signatureSource = session.getDevice();
            licenceError = session.isPending();
            rectBased = session.isPreviewMode();
            config = session.getConfig();
            bounds = session.getBounds();
            orientation = session.getOrientation();
            // Here orientation was just restored from the session, so this resizes only in
            // rect-based mode after a rotation since that value was stored.
            if (shouldResize(rectBased)) {
                reenableCapture();
            }
            listener = session.getListener();
            cachedSource = session.getPadDevice();
            signatureGenerator = session.getRenderer();
            bitmaps = session.getPoints();
            addDisplayText(view, config);
            signatureView.setConfig(config, licenceError);
            // Whenever the view is laid out again, it gets a bitmap matching its new size, reused
            // from the list when one of that size exists.
            signatureView.addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        signatureView.setSignatureBitmap(
                                getSignatureBitmap(v.getWidth(), v.getHeight()));
                    });
            captureController = session.getSignatureBuffer();
        });
        signatureView = view.findViewById(R.id.sign_area);
        // Only a true value is forwarded, as CAPTURE_STARTED with no controller.
        signatureView.setCommunicator(started -> {
                    if (started) {
                        listener.onCaptureResult(CaptureEvent.CAPTURE_STARTED, null);
                    }
                }
        );
        ImageButton confirmBtn = view.findViewById(R.id.confirmBtn);
        ImageButton cancelBtn = view.findViewById(R.id.cancelBtn);
        ImageButton retryBtn = view.findViewById(R.id.retryBtn);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        // Back presses and outside taps cannot close the dialog; only the confirm and cancel
        // buttons end it.
        setCancelable(false);
        Window window = getDialogWindow();
        if (window != null) {
            // Window animation is applied only to the non-full-screen style.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            if (!viewModel.isFullScreen()) {
                window.setWindowAnimations(R.style.signo_default_capture_animation);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references so the fragment does not keep the caller's listener and config
        // alive after destruction.
        config = null;
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches every callback so the released view no longer calls back into this fragment.
        if (signatureView != null) {
            signatureView.setOnTouchListener(null);
            signatureView.setOnClickListener(null);
            signatureView.setCommunicator(null);
            signatureView.removeCallbacks(null);
            signatureView.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window exists and is shown by now, so layout attributes can be applied here.
        resizeDialog();
    }

    public void recycleBitmaps() {
        if (bitmaps != null) {
            for (Object item : bitmaps) {
                Bitmap bitmap = (Bitmap) item;
                if (bitmap != null) {
                    // Recycled bitmaps cannot be drawn again, so the list is cleared afterwards to
                    // keep findExistingBitmap from handing one out.
                    bitmap.recycle();
                }
            }
            bitmaps.clear();
        }
    }

    /**
     * Does the same view teardown as onDestroyView, then clears the captured data and frees every
     * pooled bitmap. After this, getSignatureData and generateSignature cannot run, because
     * captureController is null.
     */
    public void releaseResources() {
        if (signatureView != null) {
            signatureView.setOnTouchListener(null);
            signatureView.setOnClickListener(null);
            signatureView.setCommunicator(null);
            signatureView.removeCallbacks(null);
            signatureView.release();
        }
        if (captureController != null) {
            captureController.clearData();
        }
        recycleBitmaps();
        captureController = null;
    }

    private boolean shouldResize(boolean isFullScreenCapture) {
        return isFullScreenCapture && orientationChanged();
    }

    void reenableCapture() {
        // Does nothing without a config. Otherwise it unfixes the drawing view so it can take
        // input again, then re-applies the window layout.
        if (config == null) return;
        signatureView.setFixed(false);
        resizeDialog();
    }

    public void resizeDialogByRotation() {
        logger.log(Level.FINEST, "Called resizeDialogByRotationChange()");
        // Only full-screen capture is resized on rotation; a missing config or a windowed capture
        // is left as it is.
        if (config == null) return;
        if (!config.isEnableFullScreenCapture()) return;
        resizeDialog();
    }

    /**
     * Fields are set directly on the new instance, so onCreate can copy them into the session.
     */
    public static SignatureCaptureDialog createFromSource(DisplayInfo device,
            boolean licenceError, STSignatureCaptureConfig config,
            SignatureCaptureListener listener) {
        SignatureCaptureDialog dialog = new SignatureCaptureDialog();
        dialog.rectBased = false;
        dialog.signatureSource = device;
        dialog.licenceError = licenceError;
        dialog.config = config;
        dialog.listener = listener;
        return dialog;
    }

    private @Nullable Bitmap findExistingBitmap(int width, int height) {
        // Returns the first bitmap whose width and height both match, or null.
        for (Object item : bitmaps) {
            Bitmap bitmap = (Bitmap) item;
            if (matchesSize(width, height, bitmap)) return bitmap;
        }
        return null;
    }

    private void applyLayout() {
        // Decision order: no config or no bounds uses a ratio-sized window from the screen size.
        // Full-screen config fills the screen. A rotation since the session was stored centres the
        // bounds size. Otherwise the window sits exactly at bounds.
        if (hasNoConfig()) {
            applySizeLayout(DisplayUtils.getScreenSize());
            return;
        }
        if (config.isEnableFullScreenCapture()) {
            applyFullScreenLayout();
        } else if (hasNoBounds()) {
            applySizeLayout(DisplayUtils.getScreenSize());
        } else if (orientationChanged()) {
            applyCenteredLayout();
        } else {
            applyBoundsLayout();
        }
    }

    private void applyLayoutForSource() {
        // Source mode needs a config; it then either fills the screen or uses the source display's
        // size.
        if (config == null) return;
        if (config.isEnableFullScreenCapture()) {
            applyFullScreenLayout();
        } else {
            applySizeLayout(signatureSource.getScreenSize());
        }
    }

    private void resizeDialog() {
        if (rectBased) {
            applyLayout();
        } else {
            applyLayoutForSource();
        }
    }

    public void dismissDialog() {
        logger.log(Level.FINEST, "Called dismissDialog()");
        // Skipped when the fragment is not attached to a manager, where dismiss would have nothing
        // to dismiss.
        if (isAdded()) {
            logger.log(Level.FINEST, "Called dismiss");
            dismiss();
            logger.log(Level.FINEST, "The dialog is dismissed");
        }
    }

    public static SignatureCaptureDialog createWithLicence(String licence, Context context,
            Rect size, STSignatureCaptureConfig config, SignatureCaptureListener listener) {
        SignatureCaptureDialog dialog = new SignatureCaptureDialog();
        // The listener is assigned before checkLicence, which may call onLicenceError on it
        // synchronously. licenceError stays true until the check replaces it.
        dialog.licenceError = true;
        dialog.rectBased = true;
        dialog.bounds = size;
        dialog.config = config;
        dialog.listener = listener;
        dialog.checkLicence(licence, context);
        return dialog;
    }

    private Bitmap createBitmap(int width, int height) {
        // Every bitmap taken from the pool is added to the list, so recycleBitmaps can free it
        // later.
        Bitmap bitmap = obtainPooledBitmap(width, height);
        addBitmap(bitmap);
        return bitmap;
    }

    private boolean matchesSize(int width, int height, Bitmap bitmap) {
        return width == bitmap.getWidth() && height == bitmap.getHeight();
    }

    private void addBitmap(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }

    private void applySizeLayout(Size size) {
        Window dialogWindow = getDialogWindow();
        if (dialogWindow == null) return;
        WindowManager.LayoutParams locParams = dialogWindow.getAttributes();
        locParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        locParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        int dialogWidth = 0;
        int dialogHeight = 0;
        // The dialog height is its width divided by a fixed ratio of 1.3
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            double ratio = 1.3;
            dialogHeight = (int) (size.getHeight() / ratio);
            dialogWidth = size.getHeight();
        } else if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            double ratio = 1.3;
            dialogHeight = (int) (size.getWidth() / ratio);
            dialogWidth = size.getWidth();
        }
        // y = H/2 − dialogHeight/2 − bottomOffset. For a vertically centred window, this puts its
        // bottom edge bottomOffset above the screen bottom. Example: H = 1920, dialogHeight = 830,
        // bottomOffset = 48 gives 1920 − 830 − 48 − (960 − 415) = 497.
        if (config != null) {
            int bottomOffset = DisplayUtils.dpToPxInt(config.getMarginBottom());
            int height = size.getHeight();
            int halfScreenHeight = height / 2;
            int halfDialogHeight = dialogHeight / 2;
            locParams.y =
                    size.getHeight() - dialogHeight - bottomOffset - (halfScreenHeight
                            - halfDialogHeight);
        }
        dialogWindow.setLayout(dialogWidth, dialogHeight);
        dialogWindow.setAttributes(locParams);
    }

    private void addDisplayText(View view, STSignatureCaptureConfig config) {

        // Adds a label only when both config and its text are set. The label is sized and placed
        // at the config's position rectangle, using left and top margins inside the
        // RelativeLayout.
        if ((config != null) && (config.getDisplayText() != null)) {
            RelativeLayout linearLayout = view.findViewById(R.id.sign_capture);

            TextView tv = new TextView(view.getContext());
            int left = config.getPosition().left;
            int top = config.getPosition().top;
            int width = config.getPosition().width();
            int height = config.getPosition().height();
            tv.setText(config.getDisplayText());

            // Font size is in scale-independent pixels, so it follows the user's text size
            // setting.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) config.getFontSize());
            tv.setTypeface(config.getFont());
            tv.setTextColor(config.getTextColor());

            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(width, height); // new width and height
            lp.setMargins(left, top, 0, 0);
            tv.setLayoutParams(lp);

            linearLayout.addView(tv);
        }
    }

    /**
     * Returns null when nothing was drawn or no renderer came from the session. Otherwise the
     * renderer scales the captured points to the requested size using the current pen width.
     */
    byte[] generateSignature(float scaleWidth, float scaleHeight, int width, int height)
            throws STSignatureCaptureException {
        if (captureController.getPoints().isEmpty()) return null;

        if (signatureGenerator == null) return null;

        return signatureGenerator.renderScaledSignature(scaleWidth, scaleHeight, width, height,
                captureController, getPenWidth());
    }

    private boolean isBiometricCapturing() {
        // With no config, biometric data capture defaults to on.
        return config == null ? true : config.isEnableBiometricDataCapturing();
    }

    private void checkLicence(String licence, Context context) {
        // Any non-zero result code counts as an error and is reported to the listener at once,
        // inside createWithLicence.
        CheckResult result = LicenceManager.getInstance(context).verifyLicence(licence,
                LicenceProducts.ProductType.SIGNO_SIGNATURE_CAPTURE);
        licenceError = hasError(result.getCode());
        if (licenceError) {
            listener.onLicenceError(result.getLicenceError());
        }
    }

    private boolean hasError(int code) {
        return code != 0;
    }
}
