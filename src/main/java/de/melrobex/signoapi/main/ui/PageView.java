/*
 * Builds one scrollable document page as a RelativeLayout. The constructor inflates an image, a
 * note canvas and an optional page-number label and sizes the image; form widgets are then placed
 * over it in page coordinates and tracked in childViews. loadImageAsync posts the bitmap to the
 * main thread and adds the page to its scroll container. scheduleOnPreDraw arms a one-shot
 * pre-draw pass that measures scale factors, chains the page's vertical range through a shared
 * AtomicFloat and signals completion on the last page. destroy cancels posted work and drops all
 * references.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.error.ValidationException;
import app.imageutil.BitmapUtils;
import app.imageutil.DisplayUtils;
import app.layout.ScaleController;
import app.util.AtomicFloat;
import annotation.PageAnnotations;
import form.ChoiceFormField;
import form.FormField;
import app.signing.FormFieldListener;
import app.signing.PageInfo;
import app.signing.PageList;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STNotesConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PageView extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener {

  private static final Logger LOGGER = Logger.getLogger("global");

  private RelativeLayout pageContainer;
  private AppCompatImageView imageView;

  /**
   * For pages with a left offset, applyScale writes scaled values back into this object, so later
   * reads of getOffsetX, getScale and getOffsetY return the scaled sizes.
   */
  private PageInfo pageData;
  /**
   * destroy clears both listeners, and onPreDraw does nothing once either of them is null.
   */
  private PageList layoutCallback;
  private FormFieldListener loadListener;

  private Context context;
  /**
   * Each scale factor stays at -1 until a layout pass computes it; relayoutChildViews multiplies
   * child positions and sizes by these values.
   */
  private float widthScale = -1;
  private float heightScale = -1;
  private float pageScale = -1;
  /**
   * Pixel gap placed on every side of the page image and added to each child widget's position.
   */
  private final float margin;
  /**
   * Width of this view at the previous layout; computeScale divides the current width by it, so
   * the ratio is taken before this field is updated.
   */
  private float originalWidth;
  /**
   * Image height captured at the last layout; updateSizeInfo adds it to the start height to get
   * the end height.
   */
  private float originalHeight;
  /**
   * Baseline image width for computeWidthScale, refreshed by captureImageSize after each scale
   * computation.
   */
  private float pageImageViewWidth;
  /**
   * Absolute vertical range of the page including top and bottom margins; both range checks
   * include their end points.
   */
  private float pageViewStartHeight;
  private float pageViewEndHeight;
  /**
   * Set by updatePageState: true once the scroll position reaches the page's start height. The end
   * height is not checked.
   */
  private boolean inVisibleRange;
  private boolean alreadyShownInZoomMode;
  private boolean lastPage = false;

  /**
   * Runs image loading on the main thread; destroy sets it to null, after which loadImageAsync
   * posts nothing.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  private Runnable loadRunnable;
  private Runnable layoutRunnable;
  /**
   * Raw list of every widget, button child and spinner arrow added to the page, used for rescaling
   * and for type-based removal.
   */
  private List childViews;
  /**
   * True when the page data has a positive getOffsetY(); the image then takes fixed pixel sizes
   * from the page data instead of filling the width.
   */
  private final boolean hasPageMargin;
  private Runnable layoutByRotationRunnable;
  /**
   * Left margin of the image in pixels: getOffsetY() plus margin for offset pages, otherwise just
   * margin.
   */
  private final int pageLeftMargin;
  private final STNoteCanvasView noteCanvas;
  /**
   * Set only by isImageViewVisible, so createPageBitmap, renderNotes and renderAnnotations need
   * that call to have run first.
   */
  private Rect visibleRect;
  /**
   * Created by renderNotes and drawn into by renderAnnotations, which therefore has to follow it.
   */
  private Bitmap renderedBitmap;

  public PageView(Context context,
                  FormFieldListener pageLoadListener,
                  PageList pageLayoutCallback,
                  boolean addPageNumber,
                  float margin,
                  PageInfo pageData,
                  int pageCount) throws ValidationException {
    super(context);

    layoutCallback = pageLayoutCallback;
    loadListener = pageLoadListener;
    this.context = context;
    this.pageData = pageData;

    // Page numbers count from one, so page 5 of 5 is the last page; onPreDraw fires the completion
    // callback only for that page.
    if(pageData.getPageNumber() == pageCount) {
      lastPage = true;
    }

    hasPageMargin = pageData.getOffsetY() > 0;
    this.margin = margin;
    childViews = new ArrayList();
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Without an inflater the page cannot be built, so construction fails with the page number in
    // the message.
    if (layoutInflater == null) {
      throw new ValidationException("Internal error - unable to load page: " + pageData.getPageNumber());
    }

    // Attaching to this view puts the inflated children directly inside the PageView, which is
    // what makes the following findViewById lookups work.
    layoutInflater.inflate(R.layout.signoapi_page_view, this, true);

    pageContainer = findViewById(R.id.page_view_id);
    imageView = findViewById(R.id.page_image_view_id);
    noteCanvas = findViewById(R.id.page_note_canvas_view_id);

    TextView pageNumberView = findViewById(R.id.page_number_view_id);

    ViewGroup.MarginLayoutParams params;

    // For example, getOffsetY() 40 and margin 8 give a left margin of 48, with the width taken
    // from getOffsetX() and the height from getScale().
    if (hasPageMargin) {
      pageLeftMargin = (int) (pageData.getOffsetY() + margin);
      params = new RelativeLayout.LayoutParams((int) pageData.getOffsetX(),
              (int) pageData.getScale());
      params.setMargins(pageLeftMargin, (int) margin ,(int) margin, (int) margin);
    } else {
      // Fills the parent's width and wraps its height; adjustViewBounds lets the image height
      // follow the bitmap's aspect ratio.
      pageLeftMargin = (int) margin;
      params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins((int) margin, (int) margin, (int) margin, (int) margin);

      if (imageView != null) {
        imageView.setAdjustViewBounds(true);
      }
    }

    if (imageView != null) {
      imageView.setLayoutParams(params);

      int colorWhite = ContextCompat.getColor(context, R.color.signoapi_white);
      imageView.setBackgroundColor(colorWhite);
    }

    if (addPageNumber) {
      // Shown as, for example, "3 / 10".
      pageNumberView.setText(pageData.getPageNumber() + " / " + pageCount);
      pageNumberView.setVisibility(View.VISIBLE);
    }
  }

  private Bitmap createPageBitmap() {
    // Sized to the visible part of the image as last measured by isImageViewVisible.
    return BitmapUtils.obtainBitmap(visibleRect.width(), visibleRect.height(), true);
  }

  private void captureImageSize() {
    // Records the current image size as the baseline that the next computeWidthScale and
    // computeHeightScale divide by.
    if (hasPageMargin) {
      pageImageViewWidth = pageData.getOffsetX();
      originalHeight = pageData.getScale();
    } else {
      pageImageViewWidth = imageView.getWidth();
      originalHeight = imageView.getHeight();
    }
  }

  private void computeScale() {
    // For example, a width change from 1080 to 1920 gives a pageScale of about 1.78, and an
    // unchanged width gives 1.
    pageScale = getWidth() / originalWidth;
  }

  private void computeWidthScale() {
    if (hasPageMargin) {
      // Current width over the captured baseline: a baseline of 1000 and a current width of 1500
      // give 1.5.
      widthScale = pageData.getOffsetX() / pageImageViewWidth;
    } else {
      widthScale =  imageView.getWidth() / pageImageViewWidth;
    }
  }

  private void computeHeightScale() {
    if (hasPageMargin) {
      heightScale = pageData.getScale() / originalHeight;
    } else {
      heightScale = imageView.getHeight() / originalHeight;
    }
  }

  private void applyScale() {
    // Only offset pages are resized here, because their image has fixed pixel sizes; width-filling
    // images resize through their layout params.
    if (hasPageMargin) {
      LayoutParams params = new LayoutParams(
              (int) (pageData.getOffsetX() * pageScale),
              (int) (pageData.getScale() * pageScale)
      );
      params.setMargins(
              (int) (pageData.getOffsetY() * pageScale + margin),
              (int) margin,
              (int) margin,
              (int) margin
      );

      imageView.setLayoutParams(params);

      // Writing the scaled values back makes them the new base, so a second call at an unchanged
      // width multiplies by a pageScale of 1 and does not compound.
      pageData.setOffsetX(pageData.getOffsetX() * pageScale);
      pageData.setScale(pageData.getScale() * pageScale);
      pageData.setOffsetY(pageData.getOffsetY() * pageScale);
    }
  }

  public boolean isPositionInRange(int position) {
    return position >= pageViewStartHeight
            && position <= pageViewEndHeight;
  }

  public void clearNoteCanvas() {
    noteCanvas.hide();
  }

  public Runnable getLayoutByRotationRunnable() {
    return layoutByRotationRunnable;
  }

  public Runnable getLayoutRunnable() {
    return layoutRunnable;
  }

  public int getOrientation() {
    return this.context.getResources().getConfiguration().orientation;
  }

  public float getPageImageViewWidth() {
    return pageImageViewWidth;
  }

  public int getPageIndex() {
    return pageData.getZeroBasedIndex();
  }

  public int getPageNr() {
    // Returns -1 once destroy has cleared the page data.
    int pageNr = -1;

    if (this.pageData != null) {
      pageNr = this.pageData.getPageNumber();
    }

    return pageNr;
  }

  public float getPageViewEndHeight() {
    return pageViewEndHeight;
  }

  /**
   * Delivers the absolute position on the y axis for the start of the page.
   *
   * @return Absolute start position on the y axis.
   */
  public float getPageViewStartHeight() {
    return pageViewStartHeight;
  }

  public void recycle() {
    // Frees the displayed bitmap before the image view reference is dropped; the loop then clears
    // the bitmaps of tracked ImageView widgets.
    recycleImageBitmap(imageView);
    imageView = null;

    for (Object object : childViews) {
      if (object instanceof ImageView) {
        ImageView imageView = (ImageView) object;
        imageView.setImageBitmap(null);
      }
    }

    this.removeAllViews();
  }

  public void destroy() {
    // Stops a pending pre-draw pass from running on a destroyed page.
    if (this.getViewTreeObserver() != null) {
      this.getViewTreeObserver().removeOnPreDrawListener(this);
    }

    if (mainHandler != null) {
      // Passing null removes every pending message and callback; the named removals below also
      // cover runnables posted to the view's own queue by post.
      this.mainHandler.removeCallbacksAndMessages(null);
      this.mainHandler.removeCallbacks(loadRunnable);
      this.mainHandler.removeCallbacks(layoutRunnable);
      this.mainHandler.removeCallbacks(layoutByRotationRunnable);
    }

    this.removeCallbacks(loadRunnable);
    this.removeCallbacks(layoutRunnable);

    layoutRunnable = null;
    loadRunnable = null;
    layoutByRotationRunnable = null;
    mainHandler = null;

    if (childViews != null) {
      childViews.clear();
    }

    childViews = null;

    if (pageContainer != null) {
      pageContainer.removeAllViewsInLayout();
      pageContainer.removeAllViews();
      pageContainer = null;
    }

    layoutCallback = null;
    loadListener = null;
    imageView = null;
    pageData = null;
    this.context = null;

    removeAllViews();
    removeAllViewsInLayout();
  }

  public boolean isAlreadyShownInZoomMode() {
    return alreadyShownInZoomMode;
  }

  public boolean isInVisibleRange() {
    return inVisibleRange;
  }

  public boolean isLastPage() {
    return lastPage;
  }

  public boolean isImageViewVisible() {
    visibleRect = new Rect();
    boolean imageViewVisible = imageView.getLocalVisibleRect(visibleRect);

    if(imageViewVisible) {
      LOGGER.log(Level.FINEST,
              String.format("The imageview of the page %s is visible.", getPageNr()));
    }

    return imageViewVisible;
  }

  public boolean isPageVisible() {
    Rect rect = new Rect();
    boolean isPageVisible = getLocalVisibleRect(rect);

    if (isPageVisible) {
      LOGGER.log(Level.FINEST, String.format("Page %s is visible.", getPageNr()));
    }

    return isPageVisible;
  }

  @Override
  public boolean onPreDraw() {
    // Both listeners are null after destroy, and in that case the pass is skipped but drawing goes
    // on.
    if (layoutCallback != null
            && loadListener != null) {
      // Has to run first so that originalHeight holds the current image height before
      // updateSizeInfo uses it.
      updateLayoutMetrics();

      // Each orientation keeps its own running height, so portrait and landscape ranges are
      // tracked separately.
      if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
        layoutCallback.setRotation(Configuration.ORIENTATION_PORTRAIT);
        updateSizeInfo(ScaleController.scaleStart);
        // The end height is written back, so the next page processed with this AtomicFloat starts
        // where this one ends.
        ScaleController.scaleStart.setValue(getPageViewEndHeight());
      } else if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
        layoutCallback.setRotation(Configuration.ORIENTATION_LANDSCAPE);
        updateSizeInfo(ScaleController.scaleEnd);
        ScaleController.scaleEnd.setValue(getPageViewEndHeight());
      }

      // Unregistering makes the pass run once per scheduleOnPreDraw.
      this.getViewTreeObserver().removeOnPreDrawListener(this);

      if (isLastPage()) {
        LOGGER.log(Level.FINEST, "Last page loaded");
        loadListener.onComplete();
      }
    }

    return true;
  }

  public void removePlaceholderViews() {
    // Matches are collected first and removed after the loop, because removing from childViews
    // while iterating it would throw ConcurrentModificationException.
    List<View> viewsForRemoval = new ArrayList<>();

    for (Object object : childViews) {
      if (object instanceof PlaceholderView) {
        pageContainer.removeView((View) object);

        viewsForRemoval.add((View) object);
      }
    }

    childViews.removeAll(viewsForRemoval);
  }

  public void removeImageOverlayViews() {
    List<View> viewsForRemoval = new ArrayList<>();

    for (Object object : childViews) {
      if (object instanceof ImageOverlayView) {
        pageContainer.removeView((View) object);

        viewsForRemoval.add((View) object);
      }
    }

    childViews.removeAll(viewsForRemoval);
  }

  /**
   * Updates information about the page layout.
   */
  public void updateLayoutMetrics() {
    // Scale factors are computed against the previous baseline before captureImageSize refreshes
    // it; reversing the order would always give 1.
    computeWidthScale();
    computeHeightScale();

    ScaleController.updateScale(heightScale);

    captureImageSize();
    // pageScale uses the old originalWidth, which is replaced only afterwards.
    computeScale();

    originalWidth = getWidth();
  }

  public void setAlreadyShownInZoomMode(boolean alreadyShownInZoomMode) {
    this.alreadyShownInZoomMode = alreadyShownInZoomMode;
  }

  public void setLayoutByRotationRunnable(Runnable layoutByRotationRunnable) {
    this.layoutByRotationRunnable = layoutByRotationRunnable;
  }

  public void relayoutChildViews() {
    for (int i = 0; i < childViews.size(); i++) {
      // Each child is passed to layoutChildView wrapped in a WeakReference.
      WeakReference viewRef = new WeakReference(childViews.get(i));

      layoutChildView(hasPageMargin, widthScale, heightScale, pageScale, margin, viewRef);
    }
  }

  public void scheduleOnPreDraw() {
    // Posting defers the registration until after the current layout pass. The runnable is kept so
    // destroy can cancel it. The layout request makes sure a pass follows the registration.
    layoutRunnable = () -> {
      getViewTreeObserver().addOnPreDrawListener(PageView.this);
      requestLayout();
    };

    post(layoutRunnable);
  }

  private boolean isSpinner(View view) {
    return view instanceof Spinner;
  }

  private void sendTouchEvent(View view) {
    // Builds a synthetic ACTION_UP at the view's local origin, with an event time 100 ms after its
    // down time.
    MotionEvent touchEvent = MotionEvent.obtain(
            SystemClock.uptimeMillis() + 0,
            SystemClock.uptimeMillis() + 100,
            MotionEvent.ACTION_UP,
            0.0f,
            0.0f,
            -111
    );
    view.dispatchTouchEvent(touchEvent);
  }

  public void setPageNotes(List notes) {
    noteCanvas.restoreStrokes(notes);
  }

  /**
   * Updates the offset-y information of the PageView.
   *
   * @param pageViewStartHeightAtomic start height of the PageView
   */
  public void updateSizeInfo(AtomicFloat pageViewStartHeightAtomic) {
    pageViewStartHeight = pageViewStartHeightAtomic.getValue();
    // For example, a start of 0, originalHeight 1400 and margin 8 give an end height of 1416.
    pageViewEndHeight = originalHeight + margin * 2 + pageViewStartHeight;
  }

  private boolean isAboveStartHeight(int startHeight) {
    // Takes a scroll position and is true once it reaches or passes the page's start height.
    return startHeight >= pageViewStartHeight;
  }

  public void renderNotes(STNotesConfig stNotesConfig,
                          Stack undoStack,
                          Stack redoStack) {
    pageContainer.setOnClickListener(null);
    // The canvas is matched to the image first, then the bitmap is sized from visibleRect, which
    // isImageViewVisible must already have set.
    syncNoteCanvasLayout();

    int pageNumber = pageData.getPageNumber();
    renderedBitmap = createPageBitmap();

    noteCanvas.start(
            pageNumber,
            stNotesConfig,
            undoStack,
            redoStack,
            renderedBitmap,
            visibleRect,
            pageLeftMargin
    );
  }

  public boolean isOffsetInRange(float offset) {
    return offset >= pageViewStartHeight && offset <= pageViewEndHeight;
  }

  private boolean isButtonLayout(View item) {
    // Checks the same tag as hasButtonTag; views with this tag are handled like buttons when
    // scaling.
    return item.getTag() != null
            && item.getTag().toString().equals("buttonLayout");
  }

  private void syncNoteCanvasLayout() {
    // Copies the image's size, margins and padding onto the note canvas so that it covers exactly
    // the same area.
    final var imageViewWidth = this.imageView.getWidth();
    final var imageViewHeight = this.imageView.getHeight();
    final var imageViewPaddingLeft = this.imageView.getPaddingLeft();
    final var imageViewPaddingTop = this.imageView.getPaddingTop();
    final var imageViewPaddingRight = this.imageView.getPaddingRight();
    final var imageViewPaddingBottom = this.imageView.getPaddingBottom();
    // Both casts require RelativeLayout parameters, which the constructor sets on the image view.
    final var imageLayoutParams = (LayoutParams) this.imageView.getLayoutParams();
    final var leftMargin = imageLayoutParams.leftMargin;
    final var topMargin = imageLayoutParams.topMargin;
    final var rightMargin = imageLayoutParams.rightMargin;
    final var bottomMargin = imageLayoutParams.bottomMargin;
    final var layoutParams = (LayoutParams) this.noteCanvas.getLayoutParams();
    layoutParams.width = imageViewWidth;
    layoutParams.height = imageViewHeight;
    layoutParams.leftMargin = leftMargin;
    layoutParams.topMargin = topMargin;
    layoutParams.rightMargin = rightMargin;
    layoutParams.bottomMargin = bottomMargin;
    this.noteCanvas.setPadding(imageViewPaddingLeft, imageViewPaddingTop, imageViewPaddingRight,
            imageViewPaddingBottom);
    this.noteCanvas.setLayoutParams(layoutParams);
  }

  private void scaleViewText(View childView) {
    if (childView instanceof EditText) {
      EditText viewElement = (EditText) childView;
      // getTextSize is in pixels and setTextSize(float) takes scaled pixels: if pxToDp gives 16
      // and heightScale is 1.5, the new size is 24.
      float textSize = DisplayUtils.pxToDp(viewElement.getTextSize()) * heightScale;

      viewElement.setTextSize(textSize);
    } else if (childView instanceof Button) {
      Button actinicButton = (Button) childView;
      // Buttons and button-tagged layouts get no text scaling, only a synthetic touch event.
      sendTouchEvent(actinicButton);
    } else if (isButtonLayout(childView)) {
      sendTouchEvent(childView);
    } else if (childView instanceof Spinner) {
      Spinner spinner = (Spinner) childView;
      scaleSpinnerText(spinner);
    }
  }

  public void addNotes(final List strokes) {
    noteCanvas.pushRedo(strokes);
  }

  public void setNotesConfig(final STNotesConfig config) {
    noteCanvas.setNotesConfig(config);
  }

  public void addViewAtRect(final View widget, final RectF rect,
                            final boolean hasPageLeftMargin) {
    // A missing widget or rectangle is ignored without adding anything.
    if (widget == null || rect == null) {
      return;
    }

    int left;

    pageContainer = findViewById(R.id.page_view_id);

    // The left and top edges are floored to whole pixels, so the size is rounded up and one more
    // pixel is added when the fractional offset exceeds the gap the fractional size leaves to the
    // next pixel. For example, left 10.7 and width 20.5 give 0.7 > 0.5, so the width is 22 and the
    // widget reaches pixel 32, past the true right edge at 31.2.
    double leftRemainder = rect.left - Math.floor(rect.left);
    double topRemainder = rect.top - Math.floor(rect.top);
    double widthRemainder = 1 - (rect.width() - Math.floor(rect.width()));
    double heightRemainder = 1 - (rect.height() - Math.floor(rect.height()));

    double fittingWidth = leftRemainder > widthRemainder
            ? Math.ceil(rect.width()) + 1
            : Math.ceil(rect.width());

    double fittingHeight = topRemainder > heightRemainder
            ? Math.ceil(rect.height()) + 1
            : Math.ceil(rect.height());

    int fittedWidth = (int) fittingWidth;
    int fittedHeight = (int) fittingHeight;

    // Offset pages shift the widget by the image's own left margin, so that it stays aligned with
    // the shifted image.
    if (hasPageLeftMargin) {
      left = (int) (Math.floor(rect.left) + pageLeftMargin);
    } else {
      left = (int) (Math.floor(rect.left) + margin);
    }

    // The top always uses the plain margin, because pages are offset only horizontally.
    int top = (int) (Math.floor(rect.top) + margin);

    LayoutParams params = new RelativeLayout.LayoutParams(fittedWidth, fittedHeight);
    params.setMargins(left, top, 0, 0);

    widget.setLayoutParams(params);

    childViews.add(widget);

    pageContainer.addView(widget);
  }

  private void recycleBitmap(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  public void addElement(FormField element) {
    View elementView = element.getView2();
    RectF rect = element.getRect();

    if (elementView == null  || rect == null) {
      return;
    }

    pageContainer = findViewById(R.id.page_view_id);

    // Uses the same pixel fitting as addViewAtRect, but the left offset is always the plain
    // margin, even on offset pages.
    double leftRemainder = rect.left - Math.floor(rect.left);
    double topRemainder = rect.top - Math.floor(rect.top);
    double widthRemainder = 1 - (rect.width() - Math.floor(rect.width()));
    double heightRemainder = 1 - (rect.height() - Math.floor(rect.height()));

    double fittingWidth = leftRemainder > widthRemainder
            ? Math.ceil(rect.width()) + 1
            : Math.ceil(rect.width());

    double fittingHeight = topRemainder > heightRemainder
            ? Math.ceil(rect.height()) + 1
            : Math.ceil(rect.height());

    int fittedWidth = (int) fittingWidth;
    int fittedHeight = (int) fittingHeight;
    int offsetX = (int) Math.floor(rect.left);
    int offsetY = (int) Math.floor(rect.top);

    LayoutParams params = new RelativeLayout.LayoutParams(fittedWidth, fittedHeight);
    params.setMargins((int) (offsetX + margin), (int) (offsetY + margin), 0, 0);

    elementView.setLayoutParams(params);

    // Children of a button-tagged layout are tracked as well, so that relayout and touch dispatch
    // reach them; they are added before the layout itself.
    if (hasButtonTag(elementView)) {
      ViewGroup layout = (ViewGroup) elementView;

      for (int i = 0; i < layout.getChildCount(); i++) {
        View childView = layout.getChildAt(i);

        childViews.add(childView);
      }
    }

    childViews.add(elementView);

    pageContainer.addView(elementView);

    // Runs after the spinner is added, because the arrow's position comes from the spinner's
    // layout params.
    positionSpinnerChild(elementView, element, offsetX, offsetY);
  }

  private void positionSpinnerChild(View view, FormField element, int offsetX, int offsetY) {
    if (isSpinner(view)) {
      // A Spinner view has to belong to a ChoiceFormField here, or the cast fails.
      final ChoiceFormField choiceElement = (ChoiceFormField) element;
      View childView = choiceElement.getArrowButton();
      final ViewGroup.LayoutParams mainLayout = view.getLayoutParams();

      if (mainLayout != null) {
        int arrowIconSizeX = choiceElement.getArrowSize().getWidth();
        int arrowIconSizeY = choiceElement.getArrowSize().getHeight();
        // Right-aligns and vertically centers the arrow: a 200×40 spinner with a 24×24 arrow gives
        // x 176 and y 8.
        int x = (mainLayout.width - arrowIconSizeX);
        int y = (mainLayout.height - arrowIconSizeY) / 2;

        final LayoutParams arrowParams = new RelativeLayout.LayoutParams(arrowIconSizeX,
                arrowIconSizeY);
        arrowParams.setMargins((int) (offsetX + margin + x), (int) (offsetY + margin + y), 0, 0);

        childView.setLayoutParams(arrowParams);

        childViews.add(childView);

        // The arrow is added as a sibling on the page container, not inside the spinner.
        pageContainer.addView(childView);
      }
    }
  }

  private void updatePageViewEndHeight(float pageViewStartHeight) {
    if (hasPageMargin) {
      // Offset pages take their height from the page data, the others from the measured image.
      pageViewEndHeight = pageData.getScale() + (margin * 2) + pageViewStartHeight;
    } else {
      pageViewEndHeight = imageView.getHeight() + (margin * 2) + pageViewStartHeight;
    }
  }

  public void updatePageState(AtomicFloat pageViewStartHeightAtomic, int currentScrollY) {
    float pageStartHeight = pageViewStartHeightAtomic.getValue();

    pageViewStartHeight = pageStartHeight;
    // The end height here always comes from pageData.getScale(), whatever hasPageMargin is.
    pageViewEndHeight = pageData.getScale() + margin * 2 + pageStartHeight;

    inVisibleRange = isAboveStartHeight(currentScrollY);
  }

  public void updateLayout(AtomicFloat startHeight) {
    // Same ratio-then-reset order as updateLayoutMetrics; applyScale then uses this pageScale, so
    // the end height below already sees the scaled page size on offset pages.
    computeScale();
    originalWidth = getWidth();
    applyScale();

    pageViewStartHeight = startHeight.getValue();

    updatePageViewEndHeight(startHeight.getValue());
    computeWidthScale();
    computeHeightScale();

    ScaleController.updateScale(heightScale);

    captureImageSize();
  }

  /**
   * Changes the size and position of additional elements.
   *
   * @param hasPageMargin      true, if there is a margin left of the page
   * @param widthScale         a width scale factor
   * @param heightScale        a height scale factor
   * @param pageScale          a scale factor for the width- and height- factors
   * @param margin             the margin
   * @param element            the child element
   */
  private void layoutChildView(boolean hasPageMargin, float widthScale,
                               float heightScale, float pageScale,
                               float margin, WeakReference element) {
    float currentX;
    float currentY;
    int currentWidth;
    int currentHeight;
    int x;
    int y;
    int newWidth;
    int newHeight;

    // getX and getY give the child's last laid-out position, which already includes the margin.
    currentX = ((View) element.get()).getX();
    currentY = ((View) element.get()).getY();
    currentWidth = ((View) element.get()).getLayoutParams().width;
    currentHeight = ((View) element.get()).getLayoutParams().height;

    // Offset pages scale uniformly by pageScale; width-filling pages scale each axis on its own.
    if (hasPageMargin) {
      x = Math.round((currentX - margin) * pageScale);
      y = Math.round((currentY - margin) * pageScale);
      newWidth = Math.round(currentWidth * pageScale);
      newHeight = Math.round(currentHeight * pageScale);
    } else {
      // The margin is removed, the rest is scaled and the margin is added back: getX 108, margin 8
      // and widthScale 1.5 give a left margin of 158.
      x = Math.round((currentX - margin) * widthScale);
      y = Math.round((currentY - margin) * heightScale);
      newWidth = Math.round(currentWidth * widthScale);
      newHeight = Math.round(currentHeight * heightScale);
    }

    LayoutParams params = (LayoutParams) ((View) element.get()).getLayoutParams();
    ((View) element.get()).getLayoutParams().width = newWidth;
    ((View) element.get()).getLayoutParams().height = newHeight;
    params.setMargins((int) (x + margin), (int) (y + margin), 0, 0);

    ((View) element.get()).setLayoutParams(params);

    // Runs after resizing, so text sizes and button refreshes follow the new geometry.
    scaleViewText((View) element.get());
  }

  private void scaleSpinnerText(final Spinner spinner) {
    int childCount = spinner.getChildCount();

    // Only direct TextView children of the spinner are resized.
    for (int i = 0; i < childCount; ++i) {
      if (spinner.getChildAt(i) instanceof TextView) {
        TextView internalChildView = (TextView) spinner.getChildAt(i);

        float textSize = DisplayUtils.pxToDp(internalChildView.getTextSize()) * heightScale;

        internalChildView.setTextSize(textSize);
      }
    }
  }

  private boolean hasButtonTag(View buttonLayout) {
    return buttonLayout.getTag() != null
            && buttonLayout.getTag().toString().equals("buttonLayout");
  }

  public void loadImageAsync(Bitmap bitmap, final boolean loadImage,
                             final LinearLayout scrollView, AtomicBoolean isClosed) {
    loadRunnable = new Runnable() {
      @Override
      public void run() {
        // The shared flag is read when the runnable executes, not when it is posted, so closing in
        // between skips the attach.
        if (isClosed.get()) {
          LOGGER.log(Level.FINE,
                  String.format("Loading of image for page %s stopped.", getPageNr()));
        } else {
          applyImage(loadImage, bitmap);
        }
      }

      private void applyImage(boolean loadImage, Bitmap imageBitmap) {
        // Nothing happens unless loading was requested and a bitmap exists; in that case the page
        // is added to the container, which must not already be its parent.
        if (loadImage && imageBitmap != null) {
          setPageBitmap(imageBitmap);

          PageView.this.requestLayout();
          attachTo(scrollView);

          // Clears every other pending message on the handler once this page is attached.
          mainHandler.removeCallbacksAndMessages(null);
        }
      }
    };

    if (mainHandler != null) {
      this.mainHandler.post(loadRunnable);
    }
  }

  /**
   * Adds this PageView to a given parent.
   *
   * @param parent the parent of this PageView
   */
  private void attachTo(LinearLayout parent) {
    parent.addView(this);
  }

  public void setPageBitmap(Bitmap bitmap) {
    imageView.setImageBitmap(bitmap);
  }

  public void renderAnnotations(PageAnnotations pageAnnotations) {
    pageAnnotations.renderImage(renderedBitmap, visibleRect);
  }

  public void changePageImage(Bitmap bitmap, boolean alreadyShownInZoomMode) {
    LOGGER.log(Level.FINEST, "Called changePageImageAndSetShownInZoomModeIf.");

    // After recycle or destroy the image view is gone, so the call only logs a warning.
    if (imageView == null) {
      if (pageData != null) {
        LOGGER.log(Level.WARNING, "Image view for page " + pageData.getPageNumber() + " is not available!");
      } else {
        LOGGER.log(Level.WARNING, "Image view for page is not available!");
      }

      return;
    }

    if (bitmap == null) {
      LOGGER.log(Level.WARNING, "Bitmap is not available!");

      return;
    }

    imageView.setImageBitmap(bitmap);

    setAlreadyShownInZoomMode(alreadyShownInZoomMode);
  }

  private void recycleImageBitmap(ImageView imageView) {
    if (imageView == null) {
      return;
    }

    // Only bitmap-backed drawables are recycled; other drawables are left alone.
    if(imageView.getDrawable() instanceof BitmapDrawable){
      Bitmap toRecycle = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

      recycleBitmap(toRecycle);
    }
  }


}
