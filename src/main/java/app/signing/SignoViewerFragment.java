package app.signing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.imageutil.DisplayInfo;
import app.layout.ScaleController;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STNotesConfig;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.api.STSignoSignerException;
import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.api.STSignoViewerException;
import de.melrobex.signoapi.api.STSignoViewerNotifier;
import de.melrobex.signoapi.api.STViewerRectDTO;
import de.melrobex.signoapi.main.ui.STFragmentMainLayout;
import de.melrobex.signoapi.main.ui.STMainContainer;
import de.melrobex.signoapi.main.ui.STSignoScrollView;
import de.melrobex.signoapi.main.ui.ToolbarManager;
import de.melrobex.signoapi.main.ui.ZoomableViewport;

import messages.ErrorMessages;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fragment implementation of STSignoViewer that manages the viewer's main containers and presents them in a
 * fragment. The implementation can only be created with a context of an activity.
 */
public class SignoViewerFragment extends Fragment implements STSignoViewer {
    private boolean showPageNumber;
    private boolean showToolbar;
    private boolean touchEnabled;
    private boolean autoRotation;
    private boolean viewReady;
    private DisplayInfo screenBounds;
    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    private ZoomableViewport zoomView;
    private STSignoScrollView scrollView;
    private SigningViewer controller;
    private ToolbarManager menuHelper;
    private SignoSigner signoCore;
    private WeakReference activityRef;

    private STMainContainer mainContainer;
    private byte[] documentBytes;
    private STSignatureCaptureConfig captureConfig;
    private int toolbarHeight;
    private int themeResId;
    private STFragmentMainLayout mainLayout;
    private Context viewerContext;
    private FragmentManager fragmentManager;
    private View viewerView;
    private ViewGroup containerView;
    private OnGlobalLayoutListener layoutListener;
    private boolean toolbarFound;

    /**
     * Public no-argument constructor used by the fragment manager when it recreates the fragment.
     * The signer is created in onAttach.
     */
    public SignoViewerFragment() {
        touchEnabled = true;
        autoRotation = true;
        showPageNumber = true;
        showToolbar = true;
        // -1 marks the toolbar height as unset, so getActionBarHeight reads it from the theme.
        toolbarHeight = -1;
        screenBounds = new DisplayInfo();
    }

    /**
     * Private and used by create(). The context must be an Activity. A null
     * context, any other context, or a signer that cannot be built ends in STSignoViewerException,
     * and only the signer exception's message is carried over.
     */
    private SignoViewerFragment(Context context) throws STSignoViewerException {
        this();

        viewerContext = context;
        viewReady = false;

        if (context == null) {
            final String message = ErrorMessages.noInstanceMessage("STSignoViewer", "Context is null");
            LOGGER.log(Level.SEVERE, message);
            throw new STSignoViewerException(message);
        }

        if (!(context instanceof Activity)) {
            final String message = ErrorMessages.noInstanceMessage("STSignoViewer", "Invalid context. No activity context.");
            LOGGER.log(Level.SEVERE, message);
            throw new STSignoViewerException(message);
        }

        try {
            signoCore = new SignoSigner(viewerContext);
        } catch (STSignoSignerException e) {
            final String message = ErrorMessages.noInstanceMessage("STSignoViewer", e.getMessage());
            LOGGER.log(Level.SEVERE, message);
            throw new STSignoViewerException(message);

        }

        LOGGER.log(Level.FINEST, "STSignoViewer instance created.");
    }

    /**
     * Adds layout listener to listen to changes in the views dimension. Updates the screen dimension for rendering.
     */
    private void addLayoutListener() {
        if (containerView != null) {
            // One-shot listener: it removes itself on the first layout pass, so each call
            // recomputes the viewer size once, after the container has its new dimensions.
            layoutListener = () -> {
                if (containerView != null) {
                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    updateViewerSize(containerView.getWidth(), containerView.getHeight());
                } else {
                    LOGGER.log(Level.INFO, "container is null");
                }
            };
            containerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            LOGGER.log(Level.INFO, "container is null");
        }
    }

    /**
     * Creates an unused anonymous object.
     */
    private void placeholder() {
        new Object() {};
    }

    /**
     * Register touch listener for onscreen keyboard disable on touch.
     */
    private void registerTouchListener() {
        // Returning false leaves the touch to the scroll view itself. performClick keeps click
        // handling available to accessibility services.
        scrollView.setOnTouchListener((v, event) -> {
            hideKeyboardOnTouch();
            v.performClick();
            return false;
        });
    }

    /**
     * Handles signature info button action.
     */
    private void handleSignatureInfo() {
        // With a notifier, its signatureInfoPressed result decides whether the built-in info is
        // shown. Without a notifier, the info is always shown. Scrolling is stopped before the
        // info appears.
        if (signoCore.getViewerNotifier() != null) {
            if (signoCore.getViewerNotifier().signatureInfoPressed()) {
                scrollView.setScrollerActive(false);
                controller.showSignatureInfo();
            }
        } else {
            scrollView.setScrollerActive(false);
            controller.showSignatureInfo();
        }
    }

    /**
     * Enters the signature capture mode.
     */
    private void enterSignatureMode() {
        // Scrolling is turned off before the capture view starts.
        scrollView.setScrollerActive(false);
        controller.startSigning();
    }

    /**
     * Reloads rendered document.
     */
    private void reloadDocument() {
        // releaseDocument must come first. It sets controller to null, and initController builds a
        // new controller only when the field is null, so without it the old document would stay
        // rendered.
        releaseDocument();

        if (scrollView != null) {
            scrollView.initScroller();
        }

        initController(documentBytes);
    }

    /**
     * Hides the on-screen keyboard of the Android system.
     */
    private void hideKeyboard() {
        // Needs an attached activity, because activityRef is null after releaseControllerRefs. The
        // keyboard is hidden only when the focused view is an EditText that holds focus.
        View view = ((FragmentActivity) activityRef.get()).getCurrentFocus();
        if (view instanceof EditText) {
            EditText mTxt = (EditText) view;
            if (mTxt.hasFocus()) {
                InputMethodManager inputMethodManager = (InputMethodManager) ((FragmentActivity) activityRef.get()).getSystemService(Context.INPUT_METHOD_SERVICE);
                Objects.requireNonNull(inputMethodManager).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Resets session variables.
     */
    private void resetSession() {
        ScaleController.reset();
    }

    /**
     * Checks if controller services cannot be used.
     *
     * @return true if the view is not ready or no document is loaded, otherwise false.
     */
    private boolean isUnavailable() {
        // Gate for the public document operations. viewReady is true only between onViewCreated
        // and onDestroyView, and a controller with a loaded document must also exist.
        boolean noDocument = controller == null || !controller.isDocumentLoaded();
        return !viewReady || noDocument;
    }

    /**
     * Resets the main viewer.
     */
    private void resetView() {
        if (scrollView != null) {
            scrollView.setScrollReason(STSignoScrollView.ScrollReason.UNDEFINED);
        }
        resetSession();
        if (controller != null) {
            controller.release();
        }
    }

    /**
     * Hides the on-screen keyboard when the scroller is touched.
     */
    private void hideKeyboardOnTouch() {
        hideKeyboard();
    }

    /**
     * Resets the main viewer and releases the controller for recycling.
     */
    private void resetViewAndLoad() {
        if (scrollView != null) {
            scrollView.setScrollReason(STSignoScrollView.ScrollReason.UNDEFINED);
        }
        resetSession();
        // Used by releaseDocument ahead of a reload; resetView calls release instead.
        if (controller != null) {
            controller.releaseForRecycle();
        }
    }

    /**
     * Releases and removes controller dependencies.
     */
    private void releaseControllerRefs() {
        if (controller != null) {
            controller.release();
        }

        controller = null;
        removeFragmentMenus();
        activityRef = null;
        fragmentManager = null;
    }

    /**
     * Releases view dependencies.
     */
    private void releaseViews() {
        // resetView runs first, while the controller still exists. releaseMainLayout still
        // detaches viewerView, so that field is nulled only at the end.
        resetView();
        releaseMainLayout();
        releaseContainerListener();
        releaseScrollView();
        releaseMainContainer();

        if (menuHelper != null) {
            menuHelper.release();
            menuHelper = null;
        }

        if (viewerView instanceof ViewGroup) {
            ((ViewGroup) viewerView).removeAllViewsInLayout();
            ((ViewGroup) viewerView).removeAllViews();
        }
        viewerView = null;
    }

    /**
     * Releases all components and removes the held references.
     */
    private void releaseAll() {
        // Afterwards signoCore, viewerContext and screenBounds are null, so the instance cannot be
        // used again.
        releaseCore();
        viewerContext = null;
        screenBounds = null;
        activityRef = null;
    }

    /**
     * Releases the controller of the current document.
     */
    private void releaseDocument() {
        LOGGER.finer("Called releaseDocument.");
        resetViewAndLoad();
        controller = null;
    }

    /**
     * Releases dependencies of STViewer instance.
     */
    private void releaseCore() {
        if (signoCore != null) {
            signoCore.release();
            signoCore = null;
        }
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        LOGGER.log(Level.FINEST, "Called releaseSignoViewer.");
    }

    /**
     * Removes fragment.
     */
    private void removeFragment() {
        // Does nothing before onCreate or after onDestroy, when fragmentManager is null.
        // popBackStack is queued, not run immediately.
        if (fragmentManager != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(this)
                    .commit();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Deactivates the scroller and reloads the document in the controller.
     */
    private void enterTextMode() {
        scrollView.setScrollerActive(false);
        controller.reloadDocument();
    }

    /**
     * Sets the custom theme to the activity where the fragment is placed in.
     */
    private void restoreTheme() {
        // 0 means no custom theme was set.
        if (activityRef != null && themeResId != 0) {
            ((FragmentActivity) activityRef.get()).setTheme(themeResId);
        }
    }

    /**
     * Applies the stored touch input option.
     */
    private void applyTouchEvents() {
        setTouchEnabled(touchEnabled);
    }

    /**
     * Searches the given text in the document. Sync method.
     *
     * @param searchText       is the text to search for.
     * @param startPageNumber  is the start page number of the search.
     * @param endPageNumber    is the end page number of the search.
     * @param isCaseSensitive  defines if the search is case sensitive.
     * @param isWholePhraseArg defines if the whole phrase is searched.
     * @return list of matches, or an empty list if the viewer is not ready.
     */
    @Override
    public List startTextSearch(String searchText, int startPageNumber, int endPageNumber, boolean isCaseSensitive, boolean isWholePhraseArg) {
        LOGGER.log(Level.FINEST, String.format("Called startTextSearch with search text: %s{}.", searchText));

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("startTextSearch", true));
            return new ArrayList<>();
        } else {
            return controller.searchText(searchText, startPageNumber, endPageNumber, isCaseSensitive, isWholePhraseArg);
        }
    }

    /**
     * Retrieves form fields by defined properties.
     *
     * @param fieldsSelectionArg defines attributes to determine flags for kind of form fields. See also STFormField.STSelection.
     * @return list of present form fields, or an empty list if the viewer is not ready.
     */
    @Override
    public List getFormFields(EnumSet fieldsSelectionArg) {
        LOGGER.log(Level.FINEST, "Called getFormFields.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getFormFields", true));
            return new ArrayList<>();
        } else {
            return signoCore.getFormFields(fieldsSelectionArg);
        }
    }

    /**
     * Returns the editable form fields. Sync method.
     *
     * @return all editable form fields, or null if the viewer is not ready.
     */
    @Override
    public List getFormFieldsInfo() {
        LOGGER.log(Level.FINEST, "Called getFormFieldsInfo.");
        // Returns null when unavailable, whereas getFormFields returns an empty list, so callers
        // must check for null.
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getFormFieldsInfo", true));
        } else {
            return signoCore.findEditableFormFields();
        }
        return null;
    }

    /**
     * Sets given form fields.
     *
     * @param fields sets given form fields by STFormFieldInfo field elements.
     */
    @Override
    public void setFormFieldInfo(List fields) {
        setFormFieldsInfo(fields);
    }

    /**
     * Sets given form fields.
     *
     * @param fields sets given form fields by STFormFieldInfo field elements.
     */
    @Override
    public void setFormFieldsInfo(List fields) {
        // fields must not be null, because its size is read for the log before the availability
        // check.
        LOGGER.log(Level.FINEST, String.format("Called setFormFieldInfo with fields.size: %s{}.", fields.size()));

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("setFormFieldInfo", true));
        } else {
            controller.setFormFields(fields);
        }
    }

    /**
     * Starts signature mode with intended signature field.
     *
     * @param signatureFieldNameArg contains name of the intended signature field.
     */
    @Override
    public void startSignature(String signatureFieldNameArg) {
        LOGGER.finer("Called startSignature with signature field name.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("startSignature", true));
        } else {
            controller.signWithId(signatureFieldNameArg);
        }
    }

    /**
     * Changes configuration of notes mode.
     *
     * @param config is configuration dto.
     */
    @Override
    public void changeNotesConfig(STNotesConfig config) {
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("changeNotesConfig", true));
        } else {
            controller.updateNotesConfig(config);
        }
    }

    /**
     * Creates viewer rectangle on top of the current rendered document.
     *
     * @param rect is rectangle that stays on-top of the current document.
     * @return -1 if the viewer is not ready, otherwise the result of the controller.
     */
    @Override
    public int createViewerRect(STViewerRectDTO rect) {
        LOGGER.log(Level.FINEST, "Called createViewerRect.");
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("createViewerRect", true));
            return -1;
        } else {
            return controller.addViewerRect(rect, mainLayout);
        }
    }

    /**
     * Enables or disables touch events on the main layout. Ignored in notes mode.
     *
     * @param isEnabled true to enable touch events.
     */
    @Override
    public void enableTouchEvents(boolean isEnabled) {
        LOGGER.log(Level.FINEST, "Called enableTouchEvents.");
        // Ignored without a warning when the viewer is unavailable or in notes mode. The stored
        // value is reapplied by applyTouchEvents after the view is recreated.
        if (isUnavailable()) {
            return;
        }
        if (controller.isNotesMode()) {
            return;
        }
        touchEnabled = isEnabled;
        setTouchEnabled(isEnabled);
    }

    /**
     * Enables automatic screen rotation when the user rotates the device.
     *
     * @param isEnabled if true the viewer will rotated with the device. If false the viewer is locked.
     */
    @Override
    public void enableAutoRotation(boolean isEnabled) {
        LOGGER.log(Level.FINEST, "Called setEnableAutoRotation.");
        // Silently ignored in the same cases as enableTouchEvents.
        if (isUnavailable()) {
            return;
        }
        if (controller.isNotesMode()) {
            return;
        }
        // Stored for onCreateView and for controllers created later. True follows the sensor and
        // false locks the screen, in both the controller and the activity.
        autoRotation = isEnabled;
        controller.setOrientationLock(isEnabled);
        setOrientationLock(isEnabled);
    }

    /**
     * Adds the given images to the document.
     *
     * @param imagePaths list of image paths.
     * @return result of the controller, or -160 if the viewer is not ready.
     */
    @Override
    public int addImages(List imagePaths) {
        LOGGER.log(Level.FINEST, "Called addImages.");
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("addImages", true));
            return -160;
        } else {
            return controller.addImagesSync(imagePaths);
        }
    }

    /**
     * Cancels notes mode.
     */
    @Override
    public void cancelNotesMode() {
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("cancelNotesMode", true));
        } else {
            controller.exitNotesMode();
        }
    }

    /**
     * Creates new signature placeholder.
     *
     * @param signatureDTO is identifier of signature field.
     * @return result of the controller, or -110 if the viewer is not ready.
     */
    @Override
    public int createNewSignatureField(STSignatureFieldInfoDTO signatureDTO) {
        LOGGER.log(Level.FINEST, "Called createNewSignatureField.");
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("createNewSignatureField", true));
            return -110;
        } else {
            return controller.createSignatureFieldSync(signatureDTO);
        }
    }

    /**
     * Returns the bytes of the current document.
     *
     * @return bytes of the document, or an empty array if the viewer is not ready.
     */
    @Override
    public byte[] getDocumentAsFile() {
        LOGGER.log(Level.FINEST, "Called getDocumentAsFile.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getDocumentAsFile", true));
            return new byte[0];
        } else {
            return controller.getChangedDocument();
        }
    }

    /**
     * Returns document metadata.
     *
     * @return metadata of the document.
     */
    @Override
    public String getDocumentMetaData() {
        LOGGER.log(Level.FINEST, "Called getDocumentMetaData.");

        // Unlike the other getters, this still calls signoCore when unavailable; only a warning is
        // logged.
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getDocumentMetaData", true));
        }

        return signoCore.getDocumentMetaData();
    }

    /**
     * Checks if document was changed.
     *
     * @return true if document was changed; otherwise returns false.
     */
    @Override
    public boolean isDocumentModified() {
        LOGGER.log(Level.FINEST, "Called isDocumentModified.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("isDocumentModified", true));
            return false;
        } else {
            return signoCore.isDocumentModified();
        }
    }

    /**
     * Returns the page count of the current signo document.
     *
     * @return page count of the current displayed document; if the viewer is not ready then -1.
     */
    @Override
    public int getPageCount() {
        LOGGER.log(Level.FINEST, "Called getPageCount.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getPageCount", true));
            return -1;
        } else {
            return signoCore.getPageCount();
        }
    }

    /**
     * Returns size of given page.
     *
     * @param indexArg defines page index.
     * @return size of the page, or 0x0 if the viewer is not ready.
     */
    @Override
    public Size getPageDimension(int indexArg) {
        LOGGER.log(Level.FINEST, "Called getPageDimension.");
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getPageDimension", true));
            return new Size(0, 0);
        } else {
            return signoCore.getPageDimension(indexArg);
        }
    }

    /**
     * Loads the document from bytes. If the view is ready, the document is rendered right away.
     *
     * @param documentArg is the bytes of the document.
     */
    @Override
    public void loadDocumentFromFile(byte[] documentArg) {
        LOGGER.log(Level.FINEST, "Called loadDocumentFromFile.");

        // The loading flag is set as soon as a load is requested, not when rendering finishes. A
        // second call is therefore rejected through the notifier with -101 until the flag is
        // cleared.
        if (signoCore.isDocumentLoading()) {
            LOGGER.log(Level.WARNING, "A document is currently being loaded. Therefore, the transferred document cannot be loaded.");
            signoCore.notifyDocumentLoaded(-101);
        } else {
            // Only the array reference is kept, not a copy. If the view is not ready yet,
            // onViewCreated renders these bytes later.
            documentBytes = documentArg;
            signoCore.setDocumentLoading(true);
            if (viewReady) {
                reloadDocument();
            }
        }
    }

    /**
     * Scrolls to intended page index.
     *
     * @param pageIndex is an existing page index.
     * @param smooth    defines flag whether scrolling should be smooth or not.
     */
    @Override
    public void scrollToPage(int pageIndex, boolean smooth) {
        LOGGER.log(Level.FINEST, "Called scrollToPage.");
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("scrollToPage", true));
        } else {
            controller.scrollToPage(pageIndex, smooth);
        }
    }

    /**
     * Searches the given text in the document. Async method.
     *
     * @param searchText       is the text to search for.
     * @param startPageNumber  start search boundary page number.
     * @param endPageNumber    end search boundary page number.
     * @param isCaseSensitive  defines if the text search should be case sensitive or not.
     * @param isWholePhraseArg defines if the whole phrase is searched.
     * @param callback         callback instance to get an answer.
     */
    @Override
    public void startTextSearch(String searchText, int startPageNumber, int endPageNumber, boolean isCaseSensitive, boolean isWholePhraseArg, STStartTextSearchCallback callback) {
        LOGGER.log(Level.FINEST, String.format("Called async startTextSearch with text: %s{}.", searchText));

        // When unavailable, the callback is answered at once on the calling thread with an empty
        // list.
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("async startTextSearch", true));
            callback.onResponse(new ArrayList<>());
        } else {
            controller.startTextSearch(searchText, startPageNumber, endPageNumber, isCaseSensitive, isWholePhraseArg, callback);
        }
    }

    /**
     * Finishes the current text search.
     */
    @Override
    public void finishTextSearch() {
        LOGGER.log(Level.FINEST, "Called finishTextSearch.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("finishTextSearch", true));
        } else {
            controller.redrawNotes();
        }
    }

    /**
     * Opens viewer notes mode.
     *
     * @param config     is the config options for viewer notes.
     * @param onFinished is the callback for the opening operation.
     */
    @Override
    public void startNotesMode(STNotesConfig config, STNotesStartCallback onFinished) {
        // When unavailable, onFinished is never called; only a warning is logged.
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("startAnnotationMode", true));
        } else {
            controller.startNotesMode(config, onFinished);
        }
    }

    /**
     * Activates signature capture view to create a new signature for the intended document.
     *
     */
    @Override
    public void startSignature() {
        LOGGER.finer("Called startSignature.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("startSignature", true));
        } else {
            controller.startSigning();
        }
    }

    /**
     * Removes the fragment.
     */
    @Override
    public void unloadDocument() {
        LOGGER.finer("Called unloadDocument.");
        removeFragment();
    }

    /**
     * Retrieves form fields by defined properties. Async method.
     *
     * @param onFinished is the call back that receives the form fields.
     */
    @Override
    public void getFormFields(EnumSet fieldsSelectionArg, STGetFormFieldsCallback onFinished) {
        LOGGER.log(Level.FINEST, "Called async getFormFields.");

        // When unavailable, the callback receives an empty list at once on the calling thread.
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("async getFormFields", true));
            onFinished.onResponse(new ArrayList<>());
        } else {
            controller.getFormFields(fieldsSelectionArg, onFinished);
        }
    }

    /**
     * Creates a new signature field. Async method.
     *
     * @param fieldInfoArg defines name, positions and cataloging infos.
     * @param onFinished   called if the operation is finished.
     */
    @Override
    public void createNewSignatureField(STSignatureFieldInfoDTO fieldInfoArg, STCreateNewSignatureFieldCallback onFinished) {
        LOGGER.log(Level.FINEST, "Called async createNewSignatureField.");

        if (isUnavailable()) {
            // When unavailable, onFailure runs at once on the calling thread with -110.
            LOGGER.warning(ErrorMessages.callOrderMessage("async createNewSignatureField", true));
            onFinished.onFailure(-110);
        } else {
            controller.createSignatureField(fieldInfoArg, onFinished);
        }
    }

    /**
     * Adds the given images to the document. Async method.
     *
     * @param paths      list of image paths.
     * @param onFinished is the call back that will be called if the method is finished.
     */
    @Override
    public void addImages(List paths, STAddImagesCallback onFinished) {
        LOGGER.log(Level.FINEST, "Called async addImages.");

        if (isUnavailable()) {
            // When unavailable, onFailure runs at once on the calling thread with -160.
            LOGGER.warning(ErrorMessages.callOrderMessage("async addImages", true));
            onFinished.onFailure(-160);
        } else {
            controller.addImages(paths, onFinished);
        }
    }

    /**
     * Signs the loaded document.
     *
     * @param fieldNameArg defines signature field name.
     * @return result of the controller, or -108 if the viewer is not ready.
     */
    @Override
    public int signDocument(String fieldNameArg) {
        LOGGER.log(Level.FINEST, String.format("Called signDocument with signatureFieldName: %s{}.", fieldNameArg));

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("signDocument", true));
            return -108;
        } else {
            return controller.signDocument(fieldNameArg);
        }
    }

    /**
     * Signs the loaded document. Async method.
     *
     * @param fieldNameArg defines signature field name.
     * @param onFinished   is the callback that receives the result.
     */
    @Override
    public void signDocument(String fieldNameArg, STSignDocumentCallback onFinished) {
        LOGGER.log(Level.FINEST, String.format("Called async signDocument with signatureFieldName: %s{}.", fieldNameArg));

        if (isUnavailable()) {
            // When unavailable, onFailure runs at once on the calling thread with -108.
            LOGGER.warning(ErrorMessages.callOrderMessage("async signDocument", true));
            onFinished.onFailure(-108);
        } else {
            controller.signDocumentAsync(fieldNameArg, onFinished);
        }
    }

    /**
     * Returns meta data infos for the signatures in the document.
     *
     * @return list of present signatures, or null if the viewer is not ready.
     */
    @Override
    public List getSignatureInfo() {
        LOGGER.log(Level.FINEST, "Called getSignatureInfo.");

        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("getSignatureInfo", true));
            return null;
        } else {
            return signoCore.getSignatureInfo();
        }
    }

    /**
     * Stops a running document load and releases all references of the object.
     */
    public void destroyViewer() {
        // A running load is told to stop before everything is released.
        if (signoCore != null && signoCore.isDocumentLoading()) {
            if(controller != null) {
                controller.setStopFlag(new AtomicBoolean(true));
            }
        }
        releaseAll();
    }

    /**
     * Saves and finishes notes mode.
     *
     * @param onFinished is the callback that is called if the operation is finished.
     */
    @Override
    public void saveAndFinishNotesMode(STNotesFinishCallback onFinished) {
        // When unavailable, onFinished is never called; only a warning is logged.
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("saveAndFinishNotesMode", true));
        } else {
            controller.finishNotes(onFinished);
        }
    }

    /**
     * Redo the latest note.
     */
    @Override
    public void redoNote() {
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("redoNote", true));
        } else {
            controller.refreshNotes();
        }
    }

    /**
     * Undo the last note.
     */
    @Override
    public void undoNote() {
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("undoNote", true));
        } else {
            controller.clearNotes();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showPageNumber(boolean visible) {
        LOGGER.log(Level.FINEST, String.format("Called showPageNumber with %b", visible));
        showPageNumber = visible;
    }

    /**
     * Defines options for signature certificate.
     *
     * @param certificate stores bytes of certificate which will be used to sign document.
     * @param password    stores preferred password for certificate.
     * @param rootCertx   stores bytes of root certificate.
     */
    @Override
    public void setCertificates(byte[] certificate, String password, byte[] rootCertx) {
        LOGGER.log(Level.FINEST, "Called setCertificates.");
        signoCore.setCertificates(certificate, password, rootCertx);
    }

    /**
     * Defines the toolbar height.
     *
     * @param heightInPointsArg is the height of the toolbar.
     */
    @Override
    public void setToolbarHeight(int heightInPointsArg) {
        LOGGER.log(Level.FINEST, String.format("Called setToolbarHeight with %s", heightInPointsArg));
        toolbarHeight = heightInPointsArg;
    }

    /**
     * Defines the custom theme.
     *
     * @param themeResIdArg is the resource id of the theme.
     */
    @Override
    public void setCustomTheme(int themeResIdArg) {
        LOGGER.log(Level.FINEST, "Called setCustomTheme.");
        themeResId = themeResIdArg;
    }

    /**
     * Sets given signature field info before the signature capture is started.
     *
     * @param dto is necessary information of signature field including catalog info.
     */
    @Override
    public void setSignatureFieldInfo(STSignatureFieldInfoDTO dto) {
        LOGGER.log(Level.FINEST, "Called setSignatureFieldInfo.");
        if (isUnavailable()) {
            LOGGER.warning(ErrorMessages.callOrderMessage("setSignatureFieldInfo()", true));
        } else {
            signoCore.setSignatureFieldInfo(dto);
        }
    }

    /**
     * Sets the license key.
     *
     * @param licenseKey is the license key.
     */
    @Override
    public void setLicenseKey(String licenseKey) {
        LOGGER.log(Level.FINEST, "Called setLicenseKey.");
        signoCore.setLicenseKey(licenseKey);
    }

    /**
     * Sets the configuration for signature capture. Without a controller the configuration is stored until one is
     * created.
     *
     * @param captureDTO is the configuration for sig capture.
     */
    @Override
    public void setSignatureCaptureConfig(STSignatureCaptureConfig captureDTO) {
        LOGGER.log(Level.FINEST, "Called setSignatureCaptureConfig.");
        // Without a controller, the config is kept and handed to the next controller built in
        // initController. Otherwise it goes only to the current controller.
        if(controller == null) {
            captureConfig = captureDTO;
        } else {
            controller.setCaptureConfig(captureDTO);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setDigitalSignatureMaxLength(int maxLength) {
        LOGGER.log(Level.FINEST, String.format("Called setDigitalSignatureMaxLength with value: %s.", maxLength));
        signoCore.setDigitalSignatureMaxLength(maxLength);
    }

    /**
     * Sets the signature timestamp color.
     *
     * @param color is color from android.graphics.Color or shortcut format.
     */
    @Override
    public void setTimeStampColor(int color) {
        LOGGER.log(Level.FINEST, "Called setTimeStampColor.");
        signoCore.setTimeStampColor(color);
    }

    /**
     * Defines whether the toolbar should be visible. Default state is true.
     *
     * @param visible false to hide it, true for show.
     */
    @Override
    public void showToolbar(boolean visible) {
        LOGGER.log(Level.FINEST, String.format("Called showToolbar with %b", visible));
        showToolbar = visible;
    }

    /**
     * Defines given callback that can communicate the status of specific actions.
     *
     * @param callback is notifiers for different states of the viewer.
     */
    @Override
    public void setSignoViewerNotifier(STSignoViewerNotifier callback) {
        LOGGER.log(Level.FINEST, "Called signoViewerNotifier.");
        signoCore.setSignoSignerNotifier(callback);
    }

    /**
     * Defines a new timestamp style.
     *
     * @param mask defines the current style.
     */
    @Override
    public void setSignatureTimeStampFormat(DateFormat mask) {
        LOGGER.log(Level.FINEST, "Called setSignatureTimeStampFormat.");
        signoCore.setSignatureTimeStampFormat(mask);
    }

    /**
     * Creates a new viewer instance.
     *
     * @param context must be an activity context.
     * @throws STSignoViewerException if the context is null, not an activity, or the signer cannot be created.
     */
    public static STSignoViewer create(Context context) throws STSignoViewerException {
        return new SignoViewerFragment(context);
    }

    /**
     * Closes the viewer instance and removes the fragment from activity.
     */
    @Override
    public void closeViewer() {
        LOGGER.finer("Called closeViewer.");
        removeFragment();
    }

    /**
     * Init the zoom view.
     */
    private void initZoomView() {
        zoomView = new ZoomableViewport(getContext());
        zoomView.addView(viewerView);
        // Zoom is limited to three times the unscaled size.
        zoomView.setMaxZoom(3.0F);
        mainLayout.addView(zoomView);
    }

    /**
     * Registers main layout to compute specific sizes of containing elements.
     */
    private void registerLayoutListener() {
        ViewTreeObserver viewTreeObserver = mainContainer.getViewTreeObserver();
        // Also one-shot. It removes itself and records the container's on-screen position in
        // screenBounds. It is stored on mainContainer before being added to the observer.
        mainContainer.setGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] containerPosition = new int[2];

                mainContainer.getLocationOnScreen(containerPosition);
                screenBounds.setSampleIndices(containerPosition);
            }
        });
        viewTreeObserver.addOnGlobalLayoutListener(mainContainer.getGlobalLayoutListener());
    }

    /**
     * Releases container and removed listeners;
     */
    private void releaseMainContainer() {
        if (mainContainer != null) {
            mainContainer.release();
        }
        mainContainer = null;
    }

    /**
     * Releases scroller and removed listeners;
     */
    private void releaseScrollView() {
        if (scrollView != null) {
            // The touch listener is removed before the scroller is released.
            scrollView.setOnTouchListener(null);
            scrollView.release();
            scrollView.removeAllViews();
        }
        scrollView = null;
    }

    /**
     * Releases layout listener.
     */
    private void releaseContainerListener() {
        if (containerView != null) {
            if (containerView.getViewTreeObserver() != null) {
                containerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
        containerView = null;
        layoutListener = null;
    }

    /**
     * Releases main layout and its child elements.
     */
    private void releaseMainLayout() {
        // viewerView is detached before zoomView is released, and zoomView is removed from
        // mainLayout before both references are cleared.
        if (zoomView != null) {
            zoomView.removeView(viewerView);
        }
        if (zoomView != null) {
            zoomView.release();
            zoomView.removeAllViewsInLayout();
            zoomView.removeAllViews();
        }

        if (mainLayout != null && zoomView != null) {
            mainLayout.removeView(zoomView);
        }
        if (mainLayout != null) {
            mainLayout.removeAllViewsInLayout();
            mainLayout.removeAllViews();
        }

        mainLayout = null;
        zoomView = null;
    }

    /**
     * Calculates and store toolbar height if not set.
     *
     * @return toolbar height.
     */
    private int getActionBarHeight() {
        // -1 means unset. The height is then read once from the theme's actionBarSize and cached,
        // so a value of 0 is never looked up again. For example, 56dp at density 2.0 makes
        // getDimension return 112.0, and toolbarHeight becomes 112. This lookup needs activityRef,
        // so it must not run after releaseControllerRefs.
        if (toolbarHeight == -1) {
            TypedArray styledAttributes = null;
            try {
                styledAttributes = ((FragmentActivity) activityRef.get()).getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                toolbarHeight = (int) styledAttributes.getDimension(0, 0);
            } finally {
                // The TypedArray has to be recycled even when reading fails, hence the finally
                // block.
                if (styledAttributes != null) styledAttributes.recycle();
            }
        }
        return toolbarHeight;
    }

    /**
     * If signo signature viewer is set then the back button notification will be sent.
     */
    private void notifyBackButton() {
        if (signoCore.getViewerNotifier() != null) {
            signoCore.getViewerNotifier().backButtonPressed();
        }
    }

    /**
     * Updates height of view port and drawing areas.
     */
    private void updateViewerSize(float containerWidth, float containerHeight) {
        // The toolbar height is subtracted only while the toolbar is shown. A 1080x1920 container
        // with a 112 px toolbar gives a drawing area of 1080x1808.
        if (showToolbar) {
            screenBounds.setScaledSize(new SizeF(containerWidth, containerHeight - getActionBarHeight()));
        } else {
            screenBounds.setScaledSize(new SizeF(containerWidth, containerHeight));
        }
    }

    /**
     * Activate/de-activates given to scroller as touch listener.
     *
     * @param isEnabled flag if the touch events are enables.
     */
    private void setTouchEnabled(boolean isEnabled) {
        if (mainLayout != null) {
            mainLayout.setEnableTouchEvents(isEnabled);
        }
    }

    /**
     * Creates the controller for the given document unless the scroller or the required toolbar is unavailable.
     *
     * @param documentArg the content to be loaded.
     */
    private void initController(byte[] documentArg) {
        // The checks run in a fixed order. An unavailable scroller is reported with -111 before a
        // missing toolbar is reported with -107, and either one closes the viewer instead of
        // creating a controller. A toolbar is required only while showToolbar is true.
        if (scrollView != null && scrollView.isScrollerUnavailable()) {
            signoCore.notifyDocumentLoaded(-111);
            closeViewer();
        } else {
            if (showToolbar && !toolbarFound) {
                signoCore.notifyDocumentLoaded(-107);
                closeViewer();
            } else {
                // containerView has to be set by onCreateView before this point.
                updateViewerSize(containerView.getWidth(), containerView.getHeight());

                // A controller is created only when none exists, so a repeated onViewCreated keeps
                // the current one. reloadDocument clears the field first to force a new one.
                // documentBytes is still null here if loadDocumentFromFile has not been called
                // yet.
                if (controller == null) {
                    controller = new SigningViewer(viewerContext, documentArg, autoRotation, fragmentManager, signoCore,
                                                    mainContainer, zoomView, menuHelper, screenBounds, showPageNumber, captureConfig);
                }
            }
        }
    }

    /**
     * Creates the toolbar manager if the toolbar is shown.
     *
     * @return true if the toolbar was set up, otherwise false.
     */
    private boolean setupMenu(RelativeLayout mainContainer) {
        if (showToolbar) {
            // getActionBarHeight may need activityRef here, when the height is still unset.
            menuHelper = new ToolbarManager(getActionBarHeight(), getContext(), mainContainer);
            return menuHelper.setupToolbar(zoomView);
        }
        return false;
    }

    /**
     * Sets the requested orientation of the activity.
     *
     * @param isEnabled is true to follow the device sensor, false to lock the screen.
     */
    private void setOrientationLock(boolean isEnabled) {
        // Does nothing without a live activity. True lets the sensor rotate the screen in all
        // directions; false locks the current orientation.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (isEnabled) {
            ((FragmentActivity) activityRef.get()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            ((FragmentActivity) activityRef.get()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * Keeps a weak reference to the activity.
     *
     * @param context if it is not an activity, an IllegalArgumentException will be thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reset so that after a reattach, onViewCreated builds a fresh controller.
        controller = null;
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException(context + " must extend FragmentActivity");
        }
        // Held weakly so the fragment does not keep the activity alive. get() returns null once
        // the activity has been collected.
        activityRef = new WeakReference<>((FragmentActivity) context);
        if (signoCore == null && viewerContext == null) {
            viewerContext = context;
            try {
                signoCore = new SignoSigner(context);
            } catch (STSignoSignerException e) {
                LOGGER.log(Level.SEVERE, ErrorMessages.noInstanceMessage("STSignoViewer", e.getMessage()));
            }
        }
    }

    /**
     * Stores the fragment manager and resets the session.
     *
     * @param savedInstanceState holds view model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on activityRef from onAttach, which the fragment lifecycle runs before onCreate.
        fragmentManager = ((FragmentActivity) activityRef.get()).getSupportFragmentManager();

        resetSession();
    }

    /**
     * Passes the new configuration to the scroller and updates the view size after the next layout.
     *
     * @param newConfig is current device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (scrollView != null) {
            scrollView.handleOrientationChange(newConfig);
        }

        // The container size changes with the configuration, so the viewer size is recomputed
        // after the next layout pass.
        addLayoutListener();
    }

    /**
     * Inflates the viewer layouts and sets up toolbar, menu and listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.log(Level.FINEST, "Called STFragmentSignoViewer onCreateView.");

        containerView = container;
        SizeF containerSize = new SizeF(0, 0);

        // On recreation the container may not be laid out yet, so the size saved in
        // onSaveInstanceState is used. If no size was saved, it stays 0x0. A saved toolbarHeight
        // of -1 is looked up again from the theme.
        if (savedInstanceState != null) {
            themeResId = savedInstanceState.getInt("customTheme");
            showToolbar = savedInstanceState.getBoolean("showToolbar");
            showPageNumber = savedInstanceState.getBoolean("showPageNumber");
            toolbarHeight = savedInstanceState.getInt("toolbarHeight");
            Size containerServerDims = savedInstanceState.getSize("container");

            if (containerServerDims != null) {
                containerSize = new SizeF(containerServerDims.getWidth(), containerServerDims.getHeight());
            }
            setOrientationLock(autoRotation);
        } else {
            // On first creation the container's current size is used. It can still be 0x0 before
            // the first layout; initController measures again when it runs.
            containerSize = new SizeF(container.getWidth(), container.getHeight());
        }

        updateViewerSize(containerSize.getWidth(), containerSize.getHeight());

        viewerView = inflater.inflate(R.layout.signo_viewer_fragment, container, false);

        // The theme is applied before the main layout is inflated.
        restoreTheme();

        mainLayout = (STFragmentMainLayout) inflater.inflate(R.layout.signoapi_main_layout, container, false);
        // Must follow the inflation of mainLayout, because setTouchEnabled does nothing while
        // mainLayout is null.
        applyTouchEvents();
        viewerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mainContainer = viewerView.findViewById(R.id.main_container);

        scrollView = viewerView.findViewById(R.id.customScrollView);
        placeholder();
        registerTouchListener();

        // The zoom view has to exist before setupMenu, which hands it to the toolbar.
        initZoomView();

        // False whenever the toolbar is hidden or could not be set up. initController then refuses
        // to load if the toolbar was requested.
        toolbarFound = setupMenu(mainLayout);

        // Bound to the view lifecycle, so the provider goes away with the view and acts only while
        // resumed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                if(showToolbar && toolbarFound) {
                    menuInflater.inflate(R.menu.signoapi_viewer_menu, menu);
                    menuHelper.inflateMenuItems(menu);
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if(menuHelper == null) return false;

                if (menuHelper.isSignButton(menuItem.getItemId())) {
                    enterSignatureMode();
                } else if (menuHelper.isSummaryButton(menuItem.getItemId())) {
                    handleSignatureInfo();
                } else if (menuHelper.isSaveButton(menuItem.getItemId())) {
                    enterTextMode();
                } else {
                    // Items that have a title but are not viewer buttons are left to other
                    // handlers. An unmatched item without a title is treated as the back action
                    // and consumed.
                    if (menuItem.getTitle() != null) {
                        return false;
                    }
                    notifyBackButton();
                }
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        registerLayoutListener();
        setOrientationLock(autoRotation);

        LOGGER.log(Level.FINEST, "Finsihed STFragmentSignoViewer onCreateView.");
        // The returned root is mainLayout. viewerView sits inside zoomView, which sits inside
        // mainLayout.
        return mainLayout;
    }

    /**
     * Called on fragment destroy.
     */
    @Override
    public void onDestroy() {
        // A running load is stopped before the controller is released and the manager references
        // are dropped.
        if (signoCore != null && signoCore.isDocumentLoading()) {
            if(controller != null) {
                controller.setStopFlag(new AtomicBoolean(true));
            }
        }

        // Afterwards activityRef and fragmentManager are null. removeFragment and
        // setOrientationLock then do nothing, and hideKeyboard and getActionBarHeight must not be
        // called.
        releaseControllerRefs();
        super.onDestroy();
    }

    /**
     * Called on fragment view destroy.
     */
    @Override
    public void onDestroyView() {
        // Cleared first, so public calls made during teardown are rejected by isUnavailable.
        viewReady = false;
        // A load that is still running is told to stop before its views are released.
        if (signoCore != null && signoCore.isDocumentLoading()) {
            if(controller != null) {
                controller.setStopFlag(new AtomicBoolean(true));
            }
        }
        releaseViews();
        super.onDestroyView();
    }

    /**
     * Stores important values from viewer and restores the specific states if required.
     *
     * @param savedInstance class containing saved view states.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        savedInstance.putInt("customTheme", themeResId);
        savedInstance.putBoolean("showToolbar", showToolbar);
        savedInstance.putBoolean("showPageNumber", showPageNumber);
        savedInstance.putBoolean("toolbarFound", toolbarFound);
        savedInstance.putInt("toolbarHeight", toolbarHeight);
        // The container size is saved only if a container exists. Otherwise onCreateView starts
        // from 0x0.
        if (containerView != null) {
            savedInstance.putSize("container", new Size(containerView.getWidth(), containerView.getHeight()));
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before initController, so a document requested earlier through loadDocumentFromFile
        // is rendered now.
        viewReady = true;
        initController(documentBytes);
    }

    /**
     * Removes this fragment from the fragment manager's list of created menus via reflection.
     */
    private void removeFragmentMenus() {
        // Reaches the private mCreatedMenus list of the FragmentManager by reflection and removes
        // this fragment from it. If the field is missing, is not an ArrayList, or cannot be
        // accessed, nothing changes and no error is raised.
        if(fragmentManager != null) {
            try {
                Field menuField = fragmentManager.getClass().getDeclaredField("mCreatedMenus");
                menuField.setAccessible(true);
                if (menuField.get(fragmentManager) instanceof ArrayList) {
                    ArrayList list = (ArrayList) menuField.get(fragmentManager);
                    if (list != null) {
                        list.remove(this);
                    }
                }
            } catch (NoSuchFieldException | SecurityException | IllegalAccessException ignored) {

            }
        }
    }
}
