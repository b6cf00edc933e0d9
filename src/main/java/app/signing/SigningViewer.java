/*
 * Runs an Android PDF signing viewer. It loads the document on one background thread, builds the
 * page viewer on the main thread, and then handles requests for signing, form fields, images, text
 * search, overlay rectangles and freehand notes. Slow work such as saving changes, signing,
 * inserting images and searching goes to the single executor, and results return to the main
 * looper through Handlers before any view, toolbar or callback is touched. Shared counters
 * (signedCount, rectCount) and flags (notesMode, signingInProgress, signPending) decide which
 * controls are enabled and whether the next field is signed automatically. release,
 * releaseForRecycle and destroy tear the viewer down in stages and null out references.
 */
package app.signing;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.glidebitmappool.GlideBitmapPool;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldType;
import de.melrobex.signoapi.api.STImageDTO;
import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STNotesConfig;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.api.STViewerRectDTO;
import de.melrobex.signoapi.main.ui.STSignoScrollView;
import de.melrobex.signoapi.main.ui.PdfPageViewer;
import de.melrobex.signoapi.main.ui.RectViewOverlay;
import de.melrobex.signoapi.main.ui.ToolbarManager;
import de.melrobex.signoapi.main.ui.ZoomableViewport;
import de.melrobex.signoapi.signing.ixvinex.SignatureCaptureDialog;
import de.melrobex.signoapi.signing.ixvinex.SignaturePoints;

import app.error.InternalSignException;
import app.error.ParseException2;
import app.error.ValidationException;

import annotation.PageAnnotations;
import form.FormField;
import form.FormWidgetManager;
import form.SignatureFormField;
import app.imageutil.DisplayInfo;
import app.imageutil.DisplayUtils;
import app.layout.ScaleController;
import pdfview.PageRenderer;
import app.repaint.Repainter;
import app.annotation.Annotation;
import app.signing2.SignInfoDialog;
import app.signing2.SignItemView;
import app.signing2.SigningResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

// Implements PDF signing viewer.
public class SigningViewer implements Repainter, FormFieldListener, ZoomableViewport.ViewportListener, STSignoScrollView.ScrollCommunicator {
    private static final Logger logger = Logger.getLogger("global"); // $NON-NLS-1$
    /**
     * Not read by this class; it is passed unchanged to the PdfPageViewer created in loadViewer.
     */
    private final boolean signatureAllowed;
    /**
     * Set once in the constructor as 4 dp in pixels, and shared by the PageRenderer and the
     * PdfPageViewer.
     */
    private final float margin;
    /**
     * Read only in setOrientationFromConfig. When false, the screen orientation stays locked even
     * after signing finishes.
     */
    private final boolean rotateOnSign;
    /**
     * Starts at 1 and is only ever incremented, once per overlay created in addViewerRect.
     * Cancelled or confirmed overlays never give their id back.
     */
    private int rectIdCounter;
    /**
     * Number of overlay rectangles still open. hideSigningControls acts when it reaches 1, and
     * showSigningControls acts when it returns to 0.
     */
    private int rectCount;
    private Context context;
    /**
     * Checked before the background load and again before the UI step, so setting it during
     * loading stops the viewer from being built. It is also handed to PdfPageViewer.
     */
    private AtomicBoolean stopFlag;
    /**
     * Counts successful signatures. onDocumentSigned compares it with
     * formFieldManager.getFieldCount() to disable the sign button.
     */
    private int signedCount;
    /**
     * True from the moment the capture dialog is shown until it reports OK or CANCEL. While true,
     * startSigning and signWithId refuse with -119.
     */
    private boolean signingInProgress;
    /**
     * Written on the executor thread by loadInBackground: 1 on success, -100 on failure. It is
     * read on the main thread by finishLoading and completeOpening.
     */
    private int loadStatus;
    private final byte[] documentBytes;
    private RelativeLayout container;
    private FragmentManager fragmentManager;
    /**
     * Single-threaded, so submitted tasks run one at a time in submission order. Methods that
     * submit to it directly expect it to still be set, and it is nulled by releaseResources.
     */
    private ExecutorService executor;
    private DisplayInfo resources;
    private ZoomableViewport pageLayout;
    private PdfDocument2 formData;
    /**
     * Set by startSigning so that, after each successful capture, completeSigning calls
     * signIfPending and moves on to the next incomplete field. A cancel or running out of fields
     * clears it.
     */
    private boolean signPending;
    private FormWidgetManager formFieldManager;
    private boolean documentLoaded;
    private ArrayList<RectViewOverlay> viewerRects = new ArrayList<>();
    private PageRenderer signatureRenderer;
    /**
     * Page structure taken from the loaded document. It supplies the rotation, the page list for
     * the renderer, and image-to-page rectangle conversion.
     */
    private PageList signingSession;
    private SignInfoDialog signInfoDialog;
    private final SignoSigner document;
    private STSignoScrollView scrollView;
    private ToolbarManager toolbarListener;
    private PdfPageViewer viewerController;
    private STSignatureCaptureConfig captureConfig;
    /**
     * Created fresh for each capture in openIxviNex and released once the result has been handled.
     */
    private SignatureCaptureDialog ixviNexDialog;
    /**
     * While true, most entry points return an error code or do nothing, so notes and signing never
     * run together.
     */
    private boolean notesMode;
    /**
     * mainHandler and pendingRunnable keep the UI half of loading so that releaseResources can
     * remove it if teardown happens before it runs.
     */
    private Handler mainHandler;
    private Runnable pendingRunnable;


    /**
     * Stores its collaborators and immediately starts asynchronous loading. The viewer is ready
     * only after finishLoading has run on the main thread and onComplete has reported the status.
     */
    public SigningViewer(Context context, byte[] document, boolean rotateOnSign,
                         FragmentManager fragmentManager, SignoSigner signer, RelativeLayout container,
                         ZoomableViewport pageLayout, ToolbarManager toolbarListener, DisplayInfo resources, boolean signatureAllowed, STSignatureCaptureConfig captureConfig) {
        // Sets up the shared bitmap pool with 10 * 1024 * 1024 = 10,485,760 bytes. release and
        // destroy shut the pool down again.
        GlideBitmapPool.initialize(10 * 1024 * 1024);

        stopFlag = new AtomicBoolean(false);
        notesMode = false;
        this.context = context;
        this.captureConfig = captureConfig;
        this.signatureAllowed = signatureAllowed;
        this.documentLoaded = false;
        this.rotateOnSign = rotateOnSign;
        // Must exist before startLoading, which returns without doing anything when the executor
        // is null.
        executor = Executors.newSingleThreadExecutor();
        margin = DisplayUtils.dpToPx(4.0F);

        rectIdCounter = 1;
        rectCount = 0;
        this.toolbarListener = toolbarListener;
        this.fragmentManager = fragmentManager;
        // The scroll view is looked up inside the container, so it can be null. Several methods
        // check for that.
        this.scrollView = container.findViewById(R.id.customScrollView);
        this.container = container;
        this.pageLayout = pageLayout;
        // The loading state stays on until onComplete, or a scrollToPage completion, turns it off.
        pageLayout.setLoading(true);
        this.resources = resources;
        this.document = signer;
        this.documentBytes = document;
        this.notesMode = false;

        // Called last, because the background task reads documentBytes, context and resources,
        // which are all assigned above.
        startLoading();
    }

    /**
     * Runs on the main thread only after loadDocumentData has succeeded. It needs signingSession,
     * formFieldManager, signatureRenderer and formData from that step. The PdfPageViewer is given
     * this object as its listener, and later ends loading through onComplete.
     */
    private void loadViewer() throws ValidationException {
        if (stopFlag.get()) {
            logger.log(Level.FINE, "Viewer loading stopped."); // $NON-NLS-1$
            return;
        }
        viewerController = new PdfPageViewer(context, signingSession, formFieldManager, signatureRenderer,
                container, scrollView, formData, margin, document.getPageCount(), signatureAllowed, stopFlag, this);
        // Routes scroll callbacks such as onScrollSaved back to this viewer.
        if (scrollView != null)
            scrollView.setCommunicator(this);
        if (viewerController != null) {
            viewerController.initialize();
            viewerController.loadPageBitmaps();
        }
        // Registered only after viewerController exists, because onScrollSettled uses
        // viewerController without a null check.
        pageLayout.setListener(this);
    }

    /**
     * The final step of release. After it, the container reference is gone.
     */
    private void removeContainerViews() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }

    /**
     * Stops background work first. shutdownNow interrupts the running task and drops queued ones,
     * and any pending UI loading step is removed before the views it would touch are released. The
     * capture dialog is dismissed, but its reference is kept, so destroy can still reach it
     * through cancelIxviNex.
     */
    private void releaseResources() {
        documentLoaded = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
        }
        if (formFieldManager != null)
            formFieldManager.release();

        if (viewerController != null) {
            viewerController.release();
            viewerController = null;
        }
        if (ixviNexDialog != null) {
            ixviNexDialog.dismissDialog();
            ixviNexDialog.releaseResources();
        }
        if (signatureRenderer != null) {
            signatureRenderer.release();
            signatureRenderer = null;
        }
    }

    /**
     * Releases the toolbar, the page layout and every overlay, removing their child views.
     * Afterwards viewerRects is null, not just empty.
     */
    private void clearViewerRects() {
        if (toolbarListener != null) {
            toolbarListener.release();
            toolbarListener = null;
        }

        if (pageLayout != null) {
            pageLayout.clear();
            pageLayout.removeAllViews();
            pageLayout.removeAllViewsInLayout();
            pageLayout = null;
        }
        if (viewerRects != null) {
            for (RectViewOverlay overlay : viewerRects) {
                overlay.release();
                overlay.removeAllViewsInLayout();
                overlay.removeAllViews();
            }
            viewerRects.clear();
        }
        viewerRects = null;
    }

    /**
     * Detaches the info dialog, unloads the signer's document and drops context. After this,
     * getOrientation returns -1 and any path that casts context fails.
     */
    private void releaseDocument() {
        if (signInfoDialog != null) {
            signInfoDialog.detach();
            signInfoDialog = null;
        }
        if (document != null)
            document.unloadDocument();
        fragmentManager = null;
        resources = null;
        if (scrollView != null) {
            scrollView.release();
            scrollView = null;
        }
        context = null;
    }

    /**
     * Called once each capture has been fully handled: directly on CANCEL, and from
     * completeSigning's UI step on OK. The next signing therefore builds a new dialog.
     */
    private void releaseIxviNex() {
        if (ixviNexDialog != null) {
            ixviNexDialog.releaseResources();
            ixviNexDialog = null;
        }
    }

    /**
     * Dismisses nothing. It re-lays out the capture dialog and the info dialog, whichever is
     * visible, after onScrollSaved reports a layout change.
     */
    private void dismissDialogs() {
        if (ixviNexDialog != null && ixviNexDialog.isVisible())
            ixviNexDialog.resizeDialogByRotation();

        if (signInfoDialog != null && signInfoDialog.isVisible())
            signInfoDialog.relayoutWindow();
    }

    /**
     * Continues the chain of signatures started by startSigning. It is called after each
     * successful capture in completeSigning.
     */
    private void signIfPending() {
        if (signPending)
            startSigning();
    }

    /**
     * Runs on the main thread after each successful signature. For example, with 3 fields, the
     * third success makes signedCount 3, which equals getFieldCount(), so the sign button is
     * disabled. ScaleController is locked after every signature.
     */
    private void onDocumentSigned() {
        ++this.signedCount;
        ScaleController.setLocked(true);
        if (formFieldManager.getFieldCount() == signedCount) {
            if (toolbarListener != null) {
                toolbarListener.setSignDisabled(true);
                ((AppCompatActivity) context).invalidateOptionsMenu();
            }
        }
        if (ScaleController.isLocked() && toolbarListener != null)
            ((AppCompatActivity) context).invalidateOptionsMenu();
    }

    private void refreshOptionsMenu() {
        if (toolbarListener != null)
            ((AppCompatActivity) context).invalidateOptionsMenu();
    }


    /**
     * Unlike releaseResources, uses shutdown, which lets already queued tasks finish instead of
     * interrupting them.
     */
    private void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private void cancelIxviNex() {
        if (ixviNexDialog != null) {
            ixviNexDialog.releaseSignatureView();
            ixviNexDialog = null;
        }
    }

    /**
     * Runs on the executor thread. It loads the bytes, then pulls formData, the field manager and
     * the page structure from the signer, applies rotation and settings, and finally builds the
     * renderer from the document bytes and page list. A non-zero load result throws, and
     * loadInBackground turns that into status -100.
     */
    private void loadDocumentData() throws InternalSignException {
        if (scrollView != null)
            scrollView.setRotationChanged(false);

        signPending = false;

        if (document != null) {
            int ret = document.loadDocumentFromFile(documentBytes);
            if (ret != 0) {
                throw new InternalSignException("The document could not be load.");
            }
            this.formData = document.getDocument();
            formFieldManager = new FormWidgetManager(document.getPdfDocument(), document.getFieldIndex(), scrollView, this);
            signingSession = document.getStructure();
            // Stays an empty list when there is no page structure, so the renderer always receives
            // a list.
            List pages = Collections.emptyList();
            if (signingSession != null) {
                // Reads the current configuration orientation from the background thread, or -1 if
                // context is already null.
                signingSession.setRotation(getOrientation());
                pages = signingSession.getPages();
            }
            document.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE));
            document.applySigningSettings();
            document.setTimeStampConfig(resources);
            // The renderer gets an empty byte array when the signer returned no document.
            byte[] bytes = new byte[0];
            if (formData != null)
                bytes = formData.getBytes();
            signatureRenderer = new PageRenderer(context, bytes, margin, resources, pages);
        }
    }

    /**
     * Two phases: loadInBackground on the executor, then finishLoading posted to the main looper.
     * The runnable is kept in pendingRunnable so releaseResources can cancel the UI phase.
     */
    private void startLoading() {
        mainHandler = new Handler(Looper.getMainLooper());
        Executor executor = this.executor;
        if (executor == null) {
            return;
        }
        executor.execute(() -> {
            // The stop flag is checked here and again inside the posted runnable, so a stop set
            // while loading still prevents the UI from being built.
            if (stopFlag.get()) {
                logger.log(Level.FINE, "Viewer loading stopped before starting background task."); // $NON-NLS-1$
                return;
            }
            loadInBackground();

            pendingRunnable = () -> {
                if (stopFlag.get()) {
                    logger.log(Level.FINE, "Viewer loading stopped before updating UI."); // $NON-NLS-1$
                    return;
                }
                finishLoading();
            };
            mainHandler.post(pendingRunnable);
        });
    }

    /**
     * Turns the outcome of loadDocumentData into loadStatus: 1 on success, -100 if it threw.
     */
    private void loadInBackground() {
        try {
            loadDocumentData();
            loadStatus = 1;
            logger.log(Level.FINEST, "initViewerBackTask() successfully performed."); // $NON-NLS-1$
        } catch (InternalSignException e) {
            this.loadStatus = -100;
            logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }
    }

    /**
     * On status 1, builds the viewer, and the final status is reported later through onComplete. A
     * ValidationException reports -109. Any other status, in practice -100, is reported straight
     * away.
     */
    private void finishLoading() {
        if (this.loadStatus == 1) {
            try {
                loadViewer();
            } catch (ValidationException ex) {
                logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                this.callDocumentLoaded2(-109);
            }
        } else {
            this.callDocumentLoaded2(loadStatus);
        }
    }

    /**
     * Every notify method and the willStartSigning handshake go through this check. Without a
     * notifier, signing events are not reported and capture starts without asking the host.
     */
    private boolean hasSigningProcess() {
        return document.getViewerNotifier() != null;
    }

    /**
     * Runs on the main thread after a successful signature. It reloads information for all field
     * types and redraws pages only when the manager reports that pages changed. It passes true to
     * setDocument, whereas setFormFields passes false.
     */
    void refreshFormFields() {
        List<STFormFieldInfoDTO> fieldList = document.getFormFields(EnumSet.allOf(STFormFieldType.class));
        if (fieldList.isEmpty())
            return;

        formFieldManager.loadFieldInfos(fieldList);
        if (formFieldManager.hasChangedPages())
            viewerController.setDocument(formFieldManager, true, () -> pageLayout.refresh());
    }

    @Override
    public void onScaleChanged(float newScale, float previousScale, float scrollRatio) {
        // Only the new scale is used. The previous scale and scroll ratio are ignored.
        if (viewerController != null)
            viewerController.renderForScale(newScale);
    }

    @Override
    public void onScrollSettled() {
        viewerController.scrollToPage(-10000, null);
    }


    /**
     * Builds a per-page summary of signature fields. The density check runs on the calling thread
     * before any background work. Page bitmaps are rendered on the executor, and the dialog is
     * built on the main thread only when at least one page and one bitmap exist.
     */
    public void showSignatureInfo() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        WeakReference<Context> contextRef = new WeakReference<>(context);
        boolean lowDensityDevice = isLowDensityDevice(contextRef);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<Integer, List<SignatureFormField>> pageMap = collectPages();
                // renderPages reads only the page numbers, not the field lists, which collectPages
                // leaves empty.
                SparseArray<Bitmap> imageMap = renderPages(collectPages());

                uiHandler.post(() -> {
                    // When nothing could be rendered or no pages carry fields, no dialog is shown
                    // and only the pending posts are cleared.
                    if (imageMap.size() == 0 || pageMap.isEmpty()) {
                        removeHandlerCallbacks(uiHandler);
                    } else {
                        showDialog(imageMap, createItems(pageMap, imageMap));
                        removeHandlerCallbacks(uiHandler);
                    }
                });
            }

            // One item per page, in ascending page order, because pageMap is a TreeMap.
            private List<SignItemView> createItems(Map<Integer, List<SignatureFormField>> pageMap, SparseArray<Bitmap> imageMap) {
                List<SignItemView> items = new ArrayList<>();
                for (Map.Entry<Integer, List<SignatureFormField>> entry : pageMap.entrySet()) {
                    SignItemView itemView = createItemView(entry, imageMap);
                    items.add(itemView);
                }
                return items;
            }

            // The TreeMap sorts page numbers ascending. Each value is an empty placeholder list.
            private Map<Integer, List<SignatureFormField>> collectPages() {
                Set<Integer> pageNumbers = formFieldManager.getPageNumbers();
                Map<Integer, List<SignatureFormField>> pageMap = new TreeMap<>();
                for (Integer pageNumber : pageNumbers)
                    pageMap.put(pageNumber, new ArrayList<>());
                return pageMap;
            }

            // Page numbers are 1-based and bitmap indices are 0-based; for example, page 3 is
            // stored under key 2. Pages whose bitmap is null are skipped, so the result can have
            // fewer entries than pageMap.
            private SparseArray<Bitmap> renderPages(Map<Integer, List<SignatureFormField>> pageMap) {
                SparseArray<Bitmap> imageMap = new SparseArray<>();

                for (Map.Entry<Integer, List<SignatureFormField>> entry : pageMap.entrySet()) {
                    int pageIndex = entry.getKey() - 1;
                    Bitmap pageBitmap = viewerController.getBitmap(pageIndex, lowDensityDevice);
                    if (pageBitmap != null)
                        imageMap.put(pageIndex, pageBitmap);
                }
                return imageMap;
            }

            // On dismissal, the bitmaps go back to the pool, the menu is refreshed and the dialog
            // reference is cleared.
            private void showDialog(SparseArray<Bitmap> imageMap, List<SignItemView> items) {
                signInfoDialog = new SignInfoDialog(items, resources);
                signInfoDialog.setDismissListener(() -> {
                    refreshOptionsMenu();
                    recycleBitmaps(imageMap);
                    signInfoDialog.detach();
                    signInfoDialog = null;
                });
                signInfoDialog.show(fragmentManager, "SignInfoDialog");
            }

            // Adds one clickable text per named field on the page, marked by whether the field
            // already has an image. A click closes the dialog, recycles the bitmaps and signs that
            // field through signWithId, so its checks, such as -115 for an already signed field,
            // still apply.
            private SignItemView createItemView(Map.Entry<Integer, List<SignatureFormField>> entry, SparseArray<Bitmap> imageMap) {
                SignItemView itemView = new SignItemView(new WeakReference<>(context), imageMap.get(entry.getKey() - 1), entry.getKey());
                Map<String, SignatureFormField> fields = formFieldManager.getNamedFieldsOnPage(entry.getKey());

                for (SignatureFormField field : fields.values()) {
                    boolean hasValue = field.hasImage();
                    String fieldName = field.getFieldName();
                    View signText = itemView.createSignTextView(hasValue, lowDensityDevice, fieldName, resources);
                    signText.setOnClickListener(view -> {
                        signInfoDialog.dismiss();
                        signInfoDialog.detach();
                        signInfoDialog = null;
                        refreshOptionsMenu();
                        recycleBitmaps(imageMap);
                        signWithId(fieldName);
                    });
                }
                return itemView;
            }
        });
    }

    public void refreshNotes() {
        if (notesMode)
            viewerController.redo();
    }

    /**
     * Does nothing before loading. Otherwise it writes the manager's current field values into the
     * document data.
     */
    public void bindFormFields() {
        if (formData == null)
            return;
        formData.applyChange(formFieldManager);
    }

    /**
     * Because the executor is single-threaded, binding runs after any work queued earlier. The
     * save state is then updated on the main thread.
     */
    public void reloadDocument() {
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            bindFormFields();
            handler.post(() -> {
                updateSaveState();
                removeHandlerCallbacks(handler);
            });
        });
    }

    /**
     * Refuses with -200 in notes mode and -117 when there are no named fields. signPending is set
     * before the lookup, so after each successful capture signIfPending calls this again. The
     * chain ends when findFirstIncomplete returns null, which clears the flag. The -119 busy check
     * applies only once a field has been found.
     */
    public void startSigning() {
        if (notesMode) {
            notifySigningFailed("", new SigningResult(-200));
            return;
        }
        if (!formFieldManager.hasNamedFields()) {
            notifySigningFailed("", new SigningResult(-117));
            return;
        }
        signPending = true;
        SignatureFormField field = formFieldManager.findFirstIncomplete();
        if (field == null) {
            signPending = false;
        } else {
            if (signingInProgress) {
                notifySigningFailed(field.getFieldName(), new SigningResult(-119));
                return;
            }
            Annotation session = new Annotation(field.getAlignment(), field.getFieldName(), field.getRect());
            startSigningFlow(session);
        }
    }

    public void clearNotes() {
        if (notesMode)
            viewerController.undo();
    }

    void redrawNotes() {
        if (!notesMode)
            viewerController.stopPageViews();
    }

    /**
     * Runs the full release first, then drops the capture view, the executor and the field
     * manager.
     */
    public void destroy() {
        this.release();
        cancelIxviNex();
        shutdownExecutor();
        GlideBitmapPool.shutDown();
        formFieldManager = null;
    }

    /**
     * Order matters: background work and resources stop first so no task touches views that are
     * being cleared, then views, the document and the container are released.
     */
    public void release() {
        releaseResources();
        clearViewerRects();
        releaseDocument();
        removeContainerViews();
        GlideBitmapPool.shutDown();
    }

    /**
     * Like release, except the toolbar, page layout and container are kept, overlays use
     * releaseViews instead of release, and the bitmap pool stays up.
     */
    public void releaseForRecycle() {
        releaseResources();
        if (viewerRects != null) {
            for (RectViewOverlay overlay : viewerRects) {
                overlay.releaseViews();
                overlay.removeAllViewsInLayout();
                overlay.removeAllViews();
            }
            viewerRects.clear();
        }
        viewerRects = null;
        releaseDocument();
    }

    /**
     * Runs on the calling thread, not the executor. Before loading it returns an empty array.
     */
    byte[] getChangedDocument() {
        if (formData == null)
            return new byte[0];
        return formData.saveWithChanges(formFieldManager);
    }

    /**
     * Returns a Configuration orientation constant, or -1 once releaseDocument has cleared the
     * context.
     */
    public int getOrientation() {
        return context != null ? context.getResources().getConfiguration().orientation : -1;
    }

    public boolean isDocumentLoaded() {
        return documentLoaded;
    }

    public boolean isNotesMode() {
        return notesMode;
    }

    /**
     * Shows the summary and enables signing only when the manager reports modified fields.
     */
    private void updateNoteControls() {
        if (formFieldManager.isModified() && toolbarListener != null) {
            toolbarListener.setSummaryHidden(false);
            toolbarListener.setSignDisabled(false);
        }
    }

    /**
     * Acts only when the first overlay opens, when rectCount is exactly 1. A second overlay, which
     * makes it 2, changes nothing because the controls are already disabled.
     */
    private void hideSigningControls() {
        if (rectCount == 1) {
            formFieldManager.setAllEnabled(false);
            setToolbarEnabled(false);
            setOrientationFromConfig(false);
        }
    }

    /**
     * Acts only when the last overlay closes. For example, with two open, confirming one leaves 1
     * and nothing happens; cancelling the other reaches 0 and re-enables fields, the toolbar and
     * rotation.
     */
    private void showSigningControls() {
        if (rectCount == 0) {
            formFieldManager.setAllEnabled(true);
            setToolbarEnabled(true);
            setOrientationFromConfig(true);
            ((AppCompatActivity) context).invalidateOptionsMenu();
        }
    }

    // true lets the screen follow the sensor, false locks the current orientation.
    void setOrientationLock(boolean rotationAllowed) {
        if (rotationAllowed)
            ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        else
            ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Reverses each step of startNotesMode and clears the note state held by the viewer.
     */
    public void exitNotesMode() {
        if (notesMode) {
            scrollView.setScrollingEnabled(true);
            pageLayout.setDispatchEnabled(true);
            setOrientationFromConfig(true);
            viewerController.clearStates();
            notesMode = false;
        }
    }

    /**
     * Reached from onComplete with true, so a successful load, status 1, is reported as 0, which
     * marks the document as loaded. Any other stored status is passed through unchanged.
     */
    public void completeOpening(boolean isSigned) {
        updateNoteControls();
        int status = loadStatus;
        if (status == 1) {
            status = isSigned ? 0 : -100;
        }
        if (toolbarListener != null) {
            toolbarListener.setSaveDisabled(false);
            ((AppCompatActivity) context).invalidateOptionsMenu();
        }
        callDocumentLoaded2(status);
    }

    private void setToolbarEnabled(boolean enabled) {
        if (toolbarListener != null)
            toolbarListener.setUnlocked(enabled);
    }

    /**
     * Checks run in this order: notes mode -200, capture already open -119, unknown field -118,
     * field already has an image -115. Only then is the signing flow started for that field.
     */
    void signWithId(String id) {
        if (notesMode) {
            notifySigningFailed("", new SigningResult(-200));
            return;
        }
        if (signingInProgress) {
            notifySigningFailed(id, new SigningResult(-119));
            return;
        }
        SignatureFormField field = formFieldManager.getNamedField(id);
        if (field == null) {
            notifySigningFailed(id, new SigningResult(-118));
            return;
        }
        if (field.hasImage()) {
            notifySigningFailed(id, new SigningResult(-115));
            return;
        }
        Annotation session = new Annotation(field.getAlignment(), field.getFieldName(), field.getRect());
        this.startSigningFlow(session);
    }

    /**
     * Scrolls the page viewer to the field's offset, then waits for the scroll view to reach the
     * same Y. The capture dialog opens only after both steps have completed.
     */
    private void startCapture(STSignatureCaptureConfig captureConfig, Annotation session) {
        int targetY = viewerController.getScrollOffsetFor(session);
        viewerController.scrollToPage(targetY, () -> scrollView.scrollToYAndWait(targetY, () -> this.openIxviNex(session, captureConfig)));
    }

    /**
     * Replaces only this object's flag. The PdfPageViewer created in loadViewer keeps the flag
     * object it was given.
     */
    public void setStopFlag(AtomicBoolean stopFlag) {
        this.stopFlag = stopFlag;
    }

    /**
     * Returns quietly if the field no longer exists, leaving signingInProgress unchanged.
     * Otherwise it copies the label and description onto the field, clears its old image, and
     * shows a new capture dialog, passing whether the licence is invalid.
     */
    private void openIxviNex(Annotation session, STSignatureCaptureConfig captureConfig) {
        SignatureFormField field = formFieldManager.getNamedField(session.getName());
        if (field == null) {
            return;
        }

        field.setValues(session.getLabel(), session.getDescription());
        field.resetImage();

        ixviNexDialog = SignatureCaptureDialog.createFromSource(resources,
                !document.isLicenceValid(),
                captureConfig, new SignatureCaptureDialog.SignatureCaptureListener() {
                    @Override
                    public void onCaptureResult(SignatureCaptureDialog.CaptureEvent event, SignaturePoints signPoints) {
                        if (event == SignatureCaptureDialog.CaptureEvent.OK) {
                            // The signature is applied on the executor later, while
                            // signingInProgress is cleared right away, before that work finishes.
                            completeSigning(field, signPoints);
                            signingInProgress = false;
                            setOrientationFromConfig(true);
                        } else if (event == SignatureCaptureDialog.CaptureEvent.CANCEL) {
                            // Cancelling also clears signPending, which stops any chain started by
                            // startSigning.
                            signPending = false;
                            signingInProgress = false;
                            notifySigningCancelled(session.getName());
                            field.applyBorder();
                            setOrientationFromConfig(true);
                            releaseIxviNex();
                        }
                        if (event == SignatureCaptureDialog.CaptureEvent.CAPTURE_STARTED) {
                            // Locks orientation while the user is drawing. OK and CANCEL unlock it
                            // again when rotateOnSign is true.
                            setOrientationFromConfig(false);
                        }
                    }

                    @Override
                    public void onLicenceError(STLicenceError licenceError) {

                    }
                });
        signingInProgress = true;
        ixviNexDialog.show(fragmentManager, session.getName());
    }

    @Override
    public void onScrolled(float lastY, float currentY, float ratio) {
    }

    /**
     * Dialogs are re-laid out before the viewer so both follow the same new size.
     */
    @Override
    public void onScrollSaved(int top, int height) {
        logger.log(Level.FINEST, "Called resizeViewLayout()"); // $NON-NLS-1$
        dismissDialogs();
        viewerController.resizeLayout(top, height);
    }

    private void setOrientationFromConfig(boolean isRenderDone) {
        // Rotation is allowed only when both are true; with rotateOnSign false, the screen stays
        // locked in every case.
        setOrientationLock(isRenderDone && rotateOnSign);
    }

    // Adds a viewer rect overlay to the given layout.
    int addViewerRect(final STViewerRectDTO rectDto, RelativeLayout container) {
        // Returns -200 in notes mode and -1 if the overlay data cannot be parsed. Otherwise it
        // returns the overlay's id, and both counters change only after the overlay is in the
        // layout.
        if (notesMode)
            return -200;

        RectViewOverlay overlay;
        try {
            overlay = new RectViewOverlay(context, rectDto, rectIdCounter, resources.getScreenSize(), pageLayout);
        } catch (ParseException2 e) {
            return -1;
        }

        setRectListener(overlay);
        viewerRects.add(overlay);
        overlay.addToLayout(container);
        ++rectCount;
        ++rectIdCounter;
        // Runs after the increment, so the first overlay sees rectCount 1 and disables the signing
        // controls.
        hideSigningControls();
        return overlay.getRectViewId();
    }


    /**
     * Blocks the caller until the executor finishes signing, so it must not be called from the
     * executor thread, which would wait on itself. It passes no callback, so field and counter
     * updates happen here on the calling thread. Returns -130 for a missing name, the manager's
     * code when the field cannot be added, and 11 when the task cannot be read.
     */
    int signDocument(String fieldName) {
        if (notesMode)
            return -200;

        if (fieldName == null || fieldName.isEmpty())
            return -130;

        int resultCode = formFieldManager.addNamedField(fieldName);
        if (resultCode != 0)
            return resultCode;

        final SignatureFormField field = formFieldManager.getNamedField(fieldName);
        if (field == null)
            return -130;

        Future future = performSign(field, null);
        int signResult = -1;
        try {
            signResult = (int) future.get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performSignDocument method. Error message: %s", e.getLocalizedMessage()));
            return 11;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performSignDocument method. Error message: %s", e.getLocalizedMessage()));
            // Restores the interrupt status that future.get() cleared.
            Thread.currentThread().interrupt();
            return 11;
        }
        if (signResult == 0) {
            field.setHasValue(true);
            onDocumentSigned();
        }

        return signResult;
    }

    /**
     * Keeps ScaleController locked for as long as the host's notifier reports the document as
     * unsaved.
     */
    public void updateSaveState() {
        if (hasSigningProcess()) {
            ScaleController.setLocked(!document.getViewerNotifier().documentSaved());
            if (toolbarListener != null)
                ((AppCompatActivity) context).invalidateOptionsMenu();
        }
    }

    /**
     * CONFIRM closes the overlay only if the host accepts the rectangle. CANCEL always closes it
     * and then notifies the host. TOUCHED only marks the page layout.
     */
    private void setRectListener(RectViewOverlay overlay) {
        overlay.setCommunicator((action, rect) -> {
            if (action == RectViewOverlay.RectViewAction.CONFIRM) {
                // Turns the on-screen top into an offset in the whole scrolled document; for
                // example, top 120 with scrollY 2000 gives 2120, which selects the page and the
                // PDF conversion.
                float targetOffset = rect.top + scrollView.getScrollY();
                int pageNo = viewerController.getPageNumberAt(targetOffset);
                RectF convertedRectF = viewerController.toPdfRect(rect, targetOffset);
                // The int casts drop fractions toward zero, so 10.7 becomes 10.
                Rect convertedRect = new Rect((int) convertedRectF.left, (int) convertedRectF.top, (int) convertedRectF.right, (int) convertedRectF.bottom);
                if (document.getViewerNotifier().viewerRectConfirmed(convertedRect, pageNo, overlay.getRectViewId())) {
                    overlay.detachViews();
                    --rectCount;
                    showSigningControls();
                }
            } else if (action == RectViewOverlay.RectViewAction.CANCEL) {
                overlay.detachViews();
                --rectCount;
                showSigningControls();
                document.getViewerNotifier().viewerRectCancelled(overlay.getRectViewId());
            } else if (action == RectViewOverlay.RectViewAction.TOUCHED) {
                pageLayout.setRectViewTouched(true);
            }
        });
    }

    /**
     * A null token removes every callback and message posted through this particular Handler. Each
     * operation creates its own Handler, so only that operation's posts are affected.
     */
    private void removeHandlerCallbacks(Handler uiHandler) {
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);
    }

    private void notifySigningConfirmed(String fieldName) {
        if (hasSigningProcess())
            document.getViewerNotifier().signingProcessConfirmed(fieldName);
    }

    /**
     * Final step of loading: turns off the loading state and reports the status through
     * completeOpening.
     */
    @Override
    public void onComplete() {
        pageLayout.setLoading(false);
        completeOpening(true);
    }

    /**
     * On the executor, serialises the current field values, signs the named field and returns its
     * error code through the Future. UI updates and the callback happen only when a callback is
     * given.
     */
    Future performSign(SignatureFormField field, STSignoViewer.STSignDocumentCallback callback) {
        return executor.submit(() -> {
            byte[] changedDoc = formData.saveWithChanges(formFieldManager);
            SigningResult result = document.signField(field.getFieldName(), changedDoc);
            int error = result.getErrorCode();
            notifySignResult(error, field, callback);
            return error;
        });
    }

    void scrollToPage(int pageNumber, boolean animated) {
        // Page numbers are 1-based. With 5 pages, 0 and 6 are ignored, as is any call made in
        // notes mode.
        if (notesMode || pageNumber > document.getPageCount() || pageNumber < 1)
            return;
        int targetOffset = viewerController.getPageStartHeight(pageNumber);
        viewerController.scrollToPage(targetOffset, () ->
                scrollView.scrollToYAndWait(targetOffset, animated, () -> {
                    pageLayout.refresh();
                    pageLayout.setLoading(false);
                }));
    }

    /**
     * Compares a string resource against a fixed set of values. The context behind contextRef must
     * still exist at call time.
     */
    private boolean isLowDensityDevice(WeakReference<Context> contextRef) {
        String resolution = contextRef.get().getResources().getString(R.string.resolution); // $NON-NLS-1$
        return resolution.equals("0") || resolution.equals("320") || resolution.equals("360") || resolution.equals("480");
    }

    /**
     * With a notifier, the host is asked first, and capture proceeds only if it answers true and a
     * capture config is set. Without one, capture starts directly with whatever captureConfig
     * holds.
     */
    private void startSigningFlow(Annotation session) {
        if (hasSigningProcess()) {
            document.getViewerNotifier().willStartSigning(session.getName(), result -> {
                if (result && captureConfig != null) {
                    document.setSigningListener(session);
                    startSigningProcess(captureConfig, session);
                }
            });
        } else {
            startCapture(captureConfig, session);
        }
    }

    /**
     * Refuses with -202 for a PDF/A-1b document. The mode switches only after scrolling settles,
     * and notesMode becomes true only inside that callback.
     */
    public void startNotesMode(STNotesConfig configDto, STSignoViewer.STNotesStartCallback callback) {
        if (notesMode)
            return;

        if (formData.isPdfA1b()) {
            callback.onNotesModeFailedToStart(-202);
            return;
        }

        scrollView.waitForScrollFinished(() -> {
            scrollView.setScrollingEnabled(false);
            pageLayout.reset();
            pageLayout.setDispatchEnabled(false);
            setOrientationFromConfig(false);
            viewerController.setNotesConfig(configDto);
            notesMode = true;
            callback.onNotesModeStarted();
        });
    }

    /**
     * A null list is ignored. Pages are redrawn only if loading the values changed any page.
     */
    void setFormFields(List<STFormFieldInfoDTO> fieldList) {
        if (notesMode || fieldList == null)
            return;

        formFieldManager.loadFieldValues(fieldList);
        if (formFieldManager.hasChangedPages())
            viewerController.setDocument(formFieldManager, false, () -> pageLayout.refresh());
    }

    /**
     * The Future yields either a negative int error code or an app.field.FormField placement,
     * which createSignatureFieldSync tells apart. A negative page from the signer fails, and a
     * placement outside the visible range fails with -116.
     */
    private Future performCreateSignatureField(STSignatureFieldInfoDTO fieldInfo, STSignoViewer.STCreateNewSignatureFieldCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        return executor.submit(() -> {
            int page = document.createSignatureFieldInViewer(fieldInfo);
            if (page < 0) {
                notifyFieldFailed(page, handler, callback);
                return page;
            }

            // This placement type is app.field.FormField, not the imported form.FormField used for
            // view fields.
            app.field.FormField field = document.getFieldPlacement(fieldInfo, page);
            if (field.isOutOfBounds(signingSession.isModified())) {
                logger.log(Level.INFO, "The coordinates of the signature field is outside the visible range.");
                notifyFieldFailed(-116, handler, callback);
                return -116;
            }
            notifyFieldCreated(field, handler, callback);
            return field;
        });
    }

    private void notifySigningCancelled(String fieldName) {
        if (hasSigningProcess())
            document.getViewerNotifier().signingProcessCancelled(fieldName);
    }

    /**
     * Runs formFieldManager.addField on the executor, so it is applied after any work already
     * queued.
     */
    public void deleteFormField(FormField field) {
        executor.execute(() -> formFieldManager.addField(field));
    }


    /**
     * In notes mode, the callback receives an empty list immediately and no search runs.
     */
    void startTextSearch(String searchTerm, final int page, final int highlightColor, boolean matchCase, boolean wholeWord, STSignoViewer.STStartTextSearchCallback callback) {
        if (notesMode) {
            callback.onResponse(new ArrayList<>(1));
            return;
        }

        performTextSearch(searchTerm, page, highlightColor, matchCase, wholeWord, callback);
    }

    /**
     * The error code is passed to the host as a string, alongside the result's message.
     */
    private void notifySigningFailed(String fieldName, SigningResult result) {
        if (hasSigningProcess()) {
            String errorMsg = result.getMessage();
            String errorCode = Integer.toString(result.getErrorCode());
            document.getViewerNotifier().signingProcessFailed(fieldName, errorMsg, errorCode);
        }
    }

    /**
     * Returns -161 for a null list and -160 if the document cannot be rewritten. Images are
     * inserted in order, and the first non-zero result stops the loop; no undo of earlier inserts
     * is done here. On success, overlays are drawn on the main thread only when a callback is
     * given.
     */
    Future performAddImages(List<STImageDTO> imageList, STSignoViewer.STAddImagesCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());

        return executor.submit(() -> {
            if (imageList == null) {
                notifyAddFailed(-161, handler, callback);
                return -161;
            }

            try {
                formData.rewrite();
            } catch (InternalSignException e) {
                notifyAddFailed(-160, handler, callback);
                return -160;
            }

            for (STImageDTO image : imageList) {
                int ret = document.insertImage(image);
                if (ret != 0) {
                    notifyAddFailed(ret, handler, callback);
                    return ret;
                }
            }

            notifyAddSuccess(imageList, handler, callback);
            return 0;
        });
    }

    /**
     * The host may return a list of field values, which is applied before capture starts.
     */
    private void startSigningProcess(STSignatureCaptureConfig captureConfig, Annotation session) {
        if (hasSigningProcess()) {
            List<STFormFieldInfoDTO> fieldList = document.getViewerNotifier().signingProcessStarted(session.getName());
            document.setFormFields(fieldList);
        }
        startCapture(captureConfig, session);
    }

    /**
     * Touches views and the toolbar, so it must run on the main thread. Each image is mapped to
     * its page rectangle and drawn as a bitmap overlay.
     */
    private void applyAddedImages(List<STImageDTO> imageList) {
        formData.saveAfterImage();
        for (STImageDTO image : imageList) {
            RectF pageRectF = signingSession.toPageRect(image);
            viewerController.addBitmapOverlay(image.getImage(), image.getPage(), pageRectF, false);
        }
        if (toolbarListener != null) {
            ScaleController.setLocked(true);
            ((AppCompatActivity) context).invalidateOptionsMenu();
        }
    }

    @Override
    public void repaint() {
        if (toolbarListener != null)
            ((AppCompatActivity) context).invalidateOptionsMenu();
    }

    /**
     * A field update from the form layer starts the same signing flow as signWithId, but without
     * its checks.
     */
    @Override
    public void onFieldUpdate(int pageIndex, String fieldName, RectF bounds) {
        startSigningFlow(new Annotation(pageIndex, fieldName, bounds));
    }

    /**
     * The executor passes the captured points to the signer, serialises the current fields and
     * signs the appearance. The main thread then updates the field, counters and pending chain on
     * success, or restores the border and reports failure. The points and dialog are released in
     * both cases.
     */
    public void completeSigning(SignatureFormField field, SignaturePoints signPoints) {
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            document.setIxviNex(signPoints);
            byte[] changedDoc = formData.saveWithChanges(formFieldManager);
            SigningResult result = document.signAppearanceField(field, changedDoc);
            handler.post(() -> {
                if (result.getErrorCode() == 0) {
                    field.setImage(signPoints.getImage());
                    document.setSignatureAppearance(field);
                    onDocumentSigned();
                    refreshFormFields();
                    // Runs after refreshFormFields, so the next incomplete field is chosen from
                    // the updated field state.
                    signIfPending();
                    notifySigningConfirmed(field.getFieldName());
                } else {
                    field.applyBorder();
                    notifySigningFailed(field.getFieldName(), result);
                }
                signPoints.clearData();
                releaseIxviNex();
                removeHandlerCallbacks(handler);
            });
        });
    }

    /**
     * Posts to the main thread so the field, counter and toolbar updates happen there. The
     * synchronous signDocument makes the same updates itself instead.
     */
    private void notifySignResult(int resultCode, SignatureFormField field, STSignoViewer.STSignDocumentCallback callback) {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                removeHandlerCallbacks(handler);
                if (resultCode == 0) {
                    field.setHasValue(true);
                    onDocumentSigned();
                    callback.onSuccess();
                } else
                    callback.onFailure(resultCode);
            });
        }
    }

    void setCaptureConfig(STSignatureCaptureConfig captureConfigDto) {
        this.captureConfig = captureConfigDto;
    }

    /**
     * Applies the same checks and codes as signDocument, but every result goes to the callback,
     * and the signing result arrives on the main thread.
     */
    void signDocumentAsync(final String fieldName, STSignoViewer.STSignDocumentCallback callback) {
        if (notesMode) {
            callback.onFailure(-200);
            return;
        }

        if (fieldName == null || fieldName.isEmpty()) {
            callback.onFailure(-130);
            return;
        }

        int resultCode = formFieldManager.addNamedField(fieldName);
        if (resultCode != 0) {
            callback.onFailure(resultCode);
            return;
        }

        final SignatureFormField field = formFieldManager.getNamedField(fieldName);
        if (field == null) {
            callback.onFailure(-130);
            return;
        }

        performSign(field, callback);
    }

    public void updateNotesConfig(STNotesConfig configDto) {
        if (notesMode)
            viewerController.applyNotes(configDto);
    }

    /**
     * Saves each page's notes as its own executor task. Because the executor is single-threaded,
     * the tasks and their main-thread posts arrive in page order, so finalIdx equal to the last
     * index marks the final result. For example, if page 2 of 3 fails and page 3 saves, the final
     * post reports -201. No pages at all exits notes mode and reports false.
     */
    public void finishNotes(STSignoViewer.STNotesFinishCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicBoolean hasError = new AtomicBoolean(false);
        List<PageAnnotations> states = viewerController.groupStatesByPage();
        if (states.isEmpty()) {
            exitNotesMode();
            callback.onFinish(false);
            return;
        }
        for (int idx = 0; idx < states.size(); ++idx) {
            PageAnnotations pages = states.get(idx);
            // The crop rectangle is computed on the main thread before the task is queued; page
            // numbers are 1-based, hence the -1.
            pages.setCropRect(viewerController.toPageRect(pages.getBounds(), pages.getPage() - 1));
            int finalIdx = idx;
            executor.execute(() -> {
                boolean saved = document.saveNote(pages);
                if (saved) {
                    document.finishDocument();
                } else
                    hasError.set(true);

                handler.post(() -> {
                    if (saved) {
                        viewerController.addBitmapOverlay(pages.getImage(), pages.getPage(), pages.getBounds(), true);
                        if (finalIdx == states.size() - 1) {
                            finishAndRemove(handler);
                            if (hasError.get())
                                callback.onFailure(-201);
                            else
                                callback.onFinish(true);
                        }
                    } else if (finalIdx == states.size() - 1) {
                        if (hasError.get()) {
                            finishAndRemove(handler);
                            callback.onFailure(-201);
                        }
                    }
                });
            });
        }
    }

    private void finishAndRemove(Handler handler) {
        exitNotesMode();
        removeHandlerCallbacks(handler);
    }

    void createSignatureField(STSignatureFieldInfoDTO fieldInfo, STSignoViewer.STCreateNewSignatureFieldCallback callback) {
        if (notesMode) {
            callback.onFailure(-200);
            return;
        }
        performCreateSignatureField(fieldInfo, callback);
    }

    /**
     * Blocks until the field is created, then adds the placement on the calling thread and returns
     * 0. Otherwise it returns the task's int code, or -110 if the task cannot be read. The initial
     * -200 is always overwritten or returned from a catch.
     */
    int createSignatureFieldSync(STSignatureFieldInfoDTO fieldInfo) {
        if (notesMode)
            return -200;

        Future future = performCreateSignatureField(fieldInfo, null);
        Object object = -200;
        try {
            object = future.get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performCreateNewSignatureField method. Error message: %s", e.getLocalizedMessage()));
            return -110;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performCreateNewSignatureField method. Error message: %s", e.getLocalizedMessage()));
            Thread.currentThread().interrupt();
            return -110;
        }

        if (object instanceof app.field.FormField) {
            app.field.FormField placement = (app.field.FormField) object;
            addSignatureField(placement);
            return 0;
        }

        return (int) object;
    }

    /**
     * Adds the field on the main thread before reporting success, so the callback sees it in
     * place.
     */
    private void notifyFieldCreated(app.field.FormField placement, Handler handler, STSignoViewer.STCreateNewSignatureFieldCallback callback) {
        if (callback != null) {
            handler.post(() -> {
                addSignatureField(placement);
                removeHandlerCallbacks(handler);
                callback.onSuccess();
            });
        }
    }

    private void notifyFieldFailed(int resultCode, Handler handler, STSignoViewer.STCreateNewSignatureFieldCallback callback) {
        if (callback != null) {
            handler.post(() -> {
                removeHandlerCallbacks(handler);
                callback.onFailure(resultCode);
            });
        }
    }

    /**
     * Creates the view field, draws it on its page and registers it with the manager through the
     * executor. While any overlay is open it starts disabled, matching hideSigningControls, and
     * the document data is marked as changed.
     */
    private void addSignatureField(app.field.FormField placement) {
        FormField field = formFieldManager.createField(context, placement);
        if (field instanceof SignatureFormField)
            ((SignatureFormField) field).compareOrder(this);
        viewerController.updatePage(field);
        deleteFormField(field);
        if (rectCount > 0)
            field.setViewEnabled(false);

        formData.saveAfterSignature();
        if (toolbarListener != null) {
            toolbarListener.setSummaryHidden(false);
            toolbarListener.setSignDisabled(false);
            ScaleController.setLocked(true);
            ((AppCompatActivity) context).invalidateOptionsMenu();
        }
    }

    /**
     * The field query runs on the executor, and the result list is delivered on the main thread.
     */
    public void getFormFields(EnumSet<STFormFieldType> fieldTypes, STSignoViewer.STGetFormFieldsCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<STFormFieldInfoDTO> fields = document.getFormFields(fieldTypes);
            handler.post(() -> {
                removeHandlerCallbacks(handler);
                callback.onResponse(fields);
            });
        });
    }

    /**
     * The Future yields the list of matched rectangles. When a callback is given, the highlights
     * and the response are also posted to the main thread.
     */
    private Future performTextSearch(String searchTerm, int page, int highlightColor, boolean matchCase, boolean wholeWord, STSignoViewer.STStartTextSearchCallback callback) {
        return executor.submit(() -> {
            List<Rect> rects = document.startTextSearch(searchTerm, page, matchCase, wholeWord);
            notifyTextSearchResult(page, highlightColor, rects, callback);
            return rects;
        });
    }

    private void notifyTextSearchResult(int page, int highlightColor, List<Rect> rects, STSignoViewer.STStartTextSearchCallback callback) {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                highlightRects(rects, highlightColor, page);
                removeHandlerCallbacks(handler);
                callback.onResponse(rects);
            });
        }
    }

    /**
     * Blocks the caller. If the task fails or is interrupted, an empty list is returned.
     * Highlighting happens on the calling thread.
     */
    List<Rect> searchText(String searchTerm, int page, int highlightColor, boolean matchCase, boolean wholeWord) {
        List<Rect> rects = new ArrayList<>();
        if (notesMode)
            return rects;

        Future future = performTextSearch(searchTerm, page, highlightColor, matchCase, wholeWord, null);
        try {
            rects = (List<Rect>) future.get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performTextSearch method. Error message: %s", e.getLocalizedMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performTextSearch method. Error message: %s", e.getLocalizedMessage()));
        }

        highlightRects(rects, highlightColor, page);
        return rects;
    }

    private void highlightRects(List<Rect> rects, int highlightColor, int page) {
        for (Rect rect : rects) {
            // A colour of 0 adds no highlight overlays.
            if (highlightColor != 0)
                viewerController.addRectOverlay(rect, page, highlightColor);
        }
    }

    void addImages(List<STImageDTO> images, STSignoViewer.STAddImagesCallback callback) {
        if (notesMode) {
            callback.onFailure(-200);
            return;
        }

        performAddImages(images, callback);
    }

    /**
     * Blocks the caller. Negative codes are returned as they are, failures reading the task give
     * -160, and otherwise overlays are drawn on the calling thread and 0 is returned.
     */
    int addImagesSync(List<STImageDTO> images) {
        if (notesMode)
            return -200;

        Future future = performAddImages(images, null);
        Integer errorCode = -1;
        try {
            errorCode = (int) future.get();
            if (errorCode < 0)
                return errorCode;
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performAddImages method. Error message: %s", e.getLocalizedMessage()));
            return -160;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, String.format("Problem by getting the return value of performAddImages method. Error message: %s", e.getLocalizedMessage()));
            Thread.currentThread().interrupt();
            return -160;
        }

        applyAddedImages(images);
        return 0;
    }

    private void notifyAddFailed(int resultCode, Handler handler, STSignoViewer.STAddImagesCallback callback) {
        if (callback != null) {
            handler.post(() -> {
                removeHandlerCallbacks(handler);
                callback.onFailure(resultCode);
            });
        }
    }

    private void notifyAddSuccess(List<STImageDTO> imageList, Handler handler, STSignoViewer.STAddImagesCallback callback) {
        if (callback != null) {
            handler.post(() -> {
                applyAddedImages(imageList);
                removeHandlerCallbacks(handler);
                callback.onSuccess();
            });
        }
    }

    /**
     * Only status 0 marks the document as loaded. Every status, including failures such as -100 or
     * -109, is still forwarded to the signer when it exists.
     */
    private void callDocumentLoaded2(int status) {
        logger.log(Level.FINEST, "callDocumentLoaded() begin."); // $NON-NLS-1$

        if (status == 0) {
            logger.log(Level.FINEST, "Finished loadDocumentFromFile()."); // $NON-NLS-1$
            documentLoaded = true;
        }
        if (document != null)
            document.notifyDocumentLoaded(status);
        logger.log(Level.FINEST, "callDocumentLoaded() end."); // $NON-NLS-1$
    }

    /**
     * A SparseArray's keys are sparse page indices such as 0 and 4, so iteration goes through
     * keyAt(i) rather than using i directly as a key.
     */
    private void recycleBitmaps(SparseArray<Bitmap> imageMap) {
        for (int i = 0; i < imageMap.size(); i++) {
            GlideBitmapPool.putBitmap(imageMap.get(imageMap.keyAt(i)));
        }
    }

}
