package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import app.error.ParseException2;
import app.imageutil.DisplayUtils;
import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STViewerRectDTO;

/**
 * Creates the overlay used for implementing the rectangle logic.
 */
public class RectViewOverlay extends RelativeLayout {

    /**
     * CONFIRM is the only action that reports a rectangle; CANCEL and TOUCHED always pass null as
     * the position.
     */
    public enum RectViewAction {
        CONFIRM, CANCEL, TOUCHED
    }

    /**
     * This class handles the communication of the rect-view to its parent used for callback.
     */
    public interface RectViewCallback {
        /**
         * rectViewPos is non-null only for CONFIRM, so implementations must handle null for the
         * other actions.
         */
        void onAction(RectViewAction action, RectF rectViewPos);
    }

    // overlay components
    private static final int BUTTON_SIZE = DisplayUtils.dpToPxInt(33.0F);
    /**
     * All sizes are converted from dp to pixels once, when the class loads, and are used as pixel
     * values afterwards.
     */
    private static final int MOVE_BUTTON_SIZE = DisplayUtils.dpToPxInt(45.0F);
    private static final int BUTTON_GAP = DisplayUtils.dpToPxInt(3.0F);
    /**
     * The confirm button sits 53dp right of the rectangle's left edge. With 33dp buttons this
     * leaves a 20dp gap after the cancel button.
     */
    private static final int CONFIRM_OFFSET = DisplayUtils.dpToPxInt(53.0F);
    private final AppCompatImageButton moveButton;
    private ImageButton confirmButton;
    private ImageButton cancelButton;
    private STRectView rectArea;
    private RectViewCallback communicator;
    private STRectViewButton changeBothButton;
    private STRectViewButton changeWidthButton;
    private STRectViewButton changeHeightButton;
    /**
     * Measured in a posted runnable after layout. Until that runs it is 0, so the minimum-size
     * check in exceedsWidth accepts any positive width.
     */
    private int widthButtonSize; // used for change-width-button
    private int heightButtonSize; // used for change-height-button

    private final int rectViewId; // value handed to constructor
    private ZoomableViewport viewport; // this is used for calculation of vertices
    private final boolean keepAspectRatio; // flag that indicates aspect ratio lock

    /**
     * Fixed from the initial rectangle and never updated. Validation does not reject a zero
     * height, which makes this Infinity (NaN if the width is also zero).
     */
    private final float aspectRatio;

    // region Constructor

    /**
     * Creates the rect-view with given parameters.
     * This will inflate the necessary views into *this* container.
     *
     * @param aContext   provides apps global context
     * @param arguments  holds necessary arguments
     * @param aId        id of this rect-view
     * @param imageBounds holds size of viewable image
     * @param aViewport used for coordinate-calculation
     * @throws ParseException2 is thrown if input is invalid
     */
    public RectViewOverlay(final Context aContext, final STViewerRectDTO arguments, final int aId, final Size imageBounds, final ZoomableViewport aViewport) throws ParseException2 {
        super(aContext);

        // validate argument first before assigning to member-field
        if (arguments == null) {
            throw new ParseException2("No rectangle could be created.");
        }
        if (arguments.getRectangle() == null) {
            throw new ParseException2("No rectangle could be created.");
        }
        // Left and top must be at least 0, and right and bottom may equal the image size, so a
        // rectangle touching the far edges is accepted.
        if (!isValidRect(arguments, imageBounds)) {
            throw new ParseException2("No rectangle could be created.");
        }
        if (arguments.getRectangle().width() > imageBounds.getWidth() || arguments.getRectangle().height() > imageBounds.getHeight()) {
            throw new ParseException2("No rectangle could be created.");
        }

        keepAspectRatio = arguments.isKeepAspectRatio();
        // The cast comes before the division, so 200x300 yields 0.666 rather than the integer
        // result 0.
        aspectRatio = (float) arguments.getRectangle().width() / arguments.getRectangle().height();
        rectViewId = aId;
        final LayoutInflater lInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (lInflater == null) {
            throw new ParseException2("No rectangle could be created.");
        }
        // Attaches the layout to this container, so currentView is this view itself.
        final View currentView = lInflater.inflate(R.layout.signoapi_rectview, this, true);
        RelativeLayout lLayoutTemp = (RelativeLayout) currentView.findViewById(R.id.rectview_main_container);

        // create cancel- & confirm-button
        cancelButton = new ImageButton(aContext);
        cancelButton.setBackgroundResource(R.drawable.signoapi_rect_cancel);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE);
        // The cancel button sits above the rectangle. Example: top 100px at density 1 gives a
        // margin of 100 - 33 - 3 = 64. It goes negative when the rectangle is closer to the top
        // than 36dp.
        relParams.setMargins(arguments.getRectangle().left, arguments.getRectangle().top - BUTTON_SIZE - BUTTON_GAP, 0, 0);
        cancelButton.setLayoutParams(relParams);

        confirmButton = new ImageButton(aContext);
        confirmButton.setBackgroundResource(R.drawable.signoapi_rect_confirm);
        RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE);
        relParams2.setMargins(arguments.getRectangle().left + CONFIRM_OFFSET, arguments.getRectangle().top - BUTTON_SIZE - BUTTON_GAP, 0, 0);
        confirmButton.setLayoutParams(relParams2);

        // create move-button centered within the rectangle
        moveButton = new AppCompatImageButton(aContext);
        moveButton.setBackgroundResource(R.drawable.signoapi_rect_move);
        RelativeLayout.LayoutParams relParams3 = new RelativeLayout.LayoutParams(MOVE_BUTTON_SIZE, MOVE_BUTTON_SIZE);
        // Integer centring. Example: left 10, width 200, button 45 gives 10 + (200 - 45) / 2 = 87.
        relParams3.setMargins(arguments.getRectangle().left + (arguments.getRectangle().width() - MOVE_BUTTON_SIZE) / 2, arguments.getRectangle().top + (arguments.getRectangle().height() - MOVE_BUTTON_SIZE) / 2, 0, 0);
        moveButton.setLayoutParams(relParams3);

        // define size and position of this main-container
        RelativeLayout.LayoutParams relParams4 = new RelativeLayout.LayoutParams(arguments.getRectangle().width(), arguments.getRectangle().height());
        // The buttons are not children of this container. addToLayout adds them to the same
        // parent, so all margins are in the parent's coordinates.
        relParams4.setMargins(arguments.getRectangle().left, arguments.getRectangle().top, 0, 0);
        setLayoutParams(relParams4);

        setMoveTouchListener();

        // setCommunicator must be called before the user can tap or touch anything, because every
        // listener calls communicator without a null check.
        confirmButton.setOnClickListener(v -> communicator.onAction(RectViewAction.CONFIRM, getRectViewPos()));

        cancelButton.setOnClickListener(v -> communicator.onAction(RectViewAction.CANCEL, null));

        // find main rectangle area
        rectArea = (STRectView) currentView.findViewById(R.id.rect_view_area);

        // define ui-control buttons
        changeWidthButton = (STRectViewButton) currentView.findViewById(R.id.changeWidthBtn);
        changeHeightButton = (STRectViewButton) currentView.findViewById(R.id.changeHeightBtn);
        changeBothButton = (STRectViewButton) currentView.findViewById(R.id.changeBothBtn);
        // Sizes are read after layout, because getWidth() and getHeight() are still 0 when the
        // constructor runs.
        changeWidthButton.post(() -> widthButtonSize = changeWidthButton.getWidth());
        changeHeightButton.post(() -> heightButtonSize = changeHeightButton.getHeight());
        changeWidthButton.setBackgroundColor(Color.TRANSPARENT);
        changeHeightButton.setBackgroundColor(Color.TRANSPARENT);

        // no listeners needed if keep-aspect-ratio is set
        if (keepAspectRatio) {
            // With a locked ratio only the corner handle can resize, and applyRectBounds derives
            // the height from the width.
            changeWidthButton.hide();
            changeHeightButton.hide();
        } else {
            setWidthTouchListener();
            setHeightTouchListener();
        }

        changeWidthButton.setArrowDrawable(R.drawable.signoapi_arrow_right);
        changeHeightButton.setArrowDrawable(R.drawable.signoapi_arrow_down);
        changeBothButton.setArrowDrawable(R.drawable.signoapi_arrow_cross);

        // set container background-color
        lLayoutTemp.setBackgroundColor(resolveColor(arguments.getBackgroundColor()));

        // set background-image (if any)
        if (arguments.getBackgroundImage() != null) {
            // A null image leaves rectArea's current content unchanged.
            rectArea.setImageBitmap(arguments.getBackgroundImage());
        }
        changeBothButton.setBackgroundColor(Color.TRANSPARENT);

        // set border color and border-width
        setBorderColor(resolveColor(arguments.getBorderColor()));

        // set rectangle's touch listener
        setAreaTouchListener();
        setBothTouchListener();

        // keep the viewport for coordinate calculation
        viewport = aViewport;
    }

    /**
     * The handle reports touch coordinates relative to itself. resizeByHandle adds them to the
     * current size as offsets.
     */
    private void setBothTouchListener() {
        changeBothButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    // notify communicator about the touch
                    communicator.onAction(RectViewAction.TOUCHED, null);
                    changeBothButton.performClick();
                    break;
                // Case 3 resizes in both directions.
                case (MotionEvent.ACTION_MOVE):
                    // call resize here (3 = both directions)
                    resizeByHandle((int) event.getX(), (int) event.getY(), 3);
                    changeBothButton.performClick();
                    break;
                default:
                    break;
            }
            // make sure that consecutive listeners are not called
            return true;
        });
    }

    private void setHeightTouchListener() {
        changeHeightButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    // notify communicator about the touch
                    communicator.onAction(RectViewAction.TOUCHED, null);
                    changeHeightButton.performClick();
                    break;
                // The x offset is passed as 0, so only the height can change.
                case (MotionEvent.ACTION_MOVE):
                    // call resize here (2 = vertical)
                    resizeByHandle(0, (int) event.getY(), 2);
                    changeHeightButton.performClick();
                    break;
                default:
                    break;
            }
            // make sure that consecutive listeners are not called
            return true;
        });
    }

    private void setWidthTouchListener() {
        changeWidthButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    // notify communicator about the touch
                    communicator.onAction(RectViewAction.TOUCHED, null);
                    changeWidthButton.performClick();
                    break;
                // The y offset is passed as 0, so only the width can change.
                case (MotionEvent.ACTION_MOVE):
                    // call resize here (1 = horizontal)
                    resizeByHandle(event.getX(), 0, 1);
                    changeWidthButton.performClick();
                    break;
                default:
                    break;
            }
            // make sure that consecutive listeners are not called
            return true;
        });
    }

    /**
     * Moving only changes translation through setX and setY. The layout-param margins stay as they
     * were.
     */
    private void setMoveTouchListener() {
        // set movement touch listener
        moveButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    // notify communicator about the touch
                    communicator.onAction(RectViewAction.TOUCHED, null);
                    break;
                case (MotionEvent.ACTION_MOVE):
                    // call move here
                    moveRect(event);
                    moveButton.performClick();
                    break;
                default:
                    break;
            }
            // intercept any events from being passed on to the rect-view
            // make sure that consecutive listeners are not called
            return true;
        });
    }

    private void setAreaTouchListener() {
        // Consuming every event keeps touches inside the rectangle from reaching the views beneath
        // it.
        rectArea.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    // notify communicator about the touch
                    communicator.onAction(RectViewAction.TOUCHED, null);
                    break;
                case (MotionEvent.ACTION_MOVE):
                    rectArea.performClick();
                    break;
                default:
                    break;
            }
            // make sure that consecutive listeners are not called
            return true;
        });
    }

    private void setBorderColor(int color) {
        GradientDrawable gd = new GradientDrawable();
        // The 1dp border is drawn through rectArea's background drawable, and it replaces any
        // earlier background.
        gd.setStroke(DisplayUtils.dpToPxInt(1.0F), color);
        rectArea.setBackground(gd);
    }

    /**
     * Counterpart of addToLayout. The three buttons are siblings of this container, so each is
     * removed on its own.
     */
    public void detachViews() {
        // remove this container and its buttons from their parent
        removeFromParent(this);
        removeFromParent(confirmButton);
        removeFromParent(cancelButton);
        removeFromParent(moveButton);
    }

    // region Accessor

    public int getRectViewId() {
        return rectViewId;
    }

    /**
     * Retrieves rectangle coordinates.
     * If the viewport is zoomed, the coordinates are mapped by the viewport.
     *
     * @return rectangle position
     */
    public RectF getRectViewPos() {

        // Exact float comparison, so only an unzoomed viewport takes this path. getX and getY
        // include any translation from moveRect, and the size comes from the layout params that
        // applyRectBounds updates.
        if (viewport.getZoom() == 1.f) {
            float left = getX();
            float top = getY();
            float right = left + getLayoutParams().width;
            float bottom = top + getLayoutParams().height;

            return new RectF(left, top, right, bottom);
        }

        return new RectF(viewport.mapViewRect(this));
    }

    /**
     * Allows to register a communicator class for rect-view callback communication.
     *
     * @param aCommunicator registered via this parameter
     */
    public void setCommunicator(final RectViewCallback aCommunicator) {
        communicator = aCommunicator;
    }

    // region Helper

    /**
     * Resolves user defined colors from raw to actual values present within the format ARGB.
     * Raw values will be used as fallback if resolve fails.
     *
     * @param color raw value from user
     * @return resolved value or fallback if resolve fails
     */
    public int resolveColor(int color) {
        // Colors may be given as a color resource id or as a raw ARGB value. A raw value that
        // equals an existing resource id resolves to that resource instead.
        try {
            color = ContextCompat.getColor(getContext(), color);
        } catch (Resources.NotFoundException exc) {
            // intentionally left blank
        }
        return color;
    }

    /**
     * Detaches view from parent if possible.
     *
     * @param aView will be removed from parent
     */
    public void removeFromParent(final View aView) {
        // A view that has no parent, or whose parent is not a ViewGroup, is left as it is.
        final View parent = ((View) aView.getParent());

        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(aView);
    }

    private boolean isValidRect(final STViewerRectDTO rect, final Size img) {
        return rect.getRectangle().top >= 0 &&
                rect.getRectangle().left >= 0 &&
                rect.getRectangle().bottom <= img.getHeight() &&
                rect.getRectangle().right <= img.getWidth() &&
                rect.getRectangle().width() <= img.getWidth() &&
                rect.getRectangle().height() <= img.getHeight();
    }

    /**
     * Adds the newly created views to the given argument.
     *
     * @param aLayout gets the newly created views added
     */
    public void addToLayout(final RelativeLayout aLayout) {
        // Order matters, because later children draw on top. The buttons are added after this
        // container so the move button stays visible and touchable over the rectangle.
        aLayout.addView(this);
        aLayout.addView(confirmButton);
        aLayout.addView(cancelButton);
        aLayout.addView(moveButton);
    }

    /**
     * Clear all listeners in a given {@link View}
     *
     * @param aView root view
     */
    public void clearListeners(final View aView) {
        // Only click and focus listeners are cleared here. Touch listeners are removed separately
        // by the release methods.
        if (aView == null) {
            return;
        }
        try {
            // If the aView has onclick listeners set
            if (aView.hasOnClickListeners()) {
                aView.setOnClickListener(null);
            }

            // If the aView has a focus change listener set
            if (aView.getOnFocusChangeListener() != null) {
                aView.setOnFocusChangeListener(null);
            }

            // If is group of aViews let 's iterate for each aView, AdapterView excluded
            if (aView instanceof ViewGroup && !(aView instanceof AdapterView<?>)) {
                // Children of an AdapterView are not visited. Any exception stops the walk
                // silently and can leave some listeners set.
                for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                    final View view = ((ViewGroup) aView).getChildAt(i);
                    // here recursive call
                    clearListeners(view);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The offset is accepted if the new height exceeds two handle heights, or if it grows the
     * rectangle. Example: handle 30, height 70, offset -5 gives 65 > 60 and is applied; height 60
     * with offset -5 gives 55 and is ignored.
     */
    private void resizeHeight(float eventX, float eventY, int width, int height) {
        if (exceedsHeight(eventY, height)) {
            // change height
            applyRectBounds(eventX, eventY, width, height);
        } else if (eventY > 0) {
            // increase height of rect, since there is space left vertically
            applyRectBounds(eventX, eventY, width, height);
        }
    }

    private void resizeBoth(float eventX, float eventY, int dimWidth, int dimHeight) {
        // The x offset follows from y. Example: ratio 2 and eventY 10 give eventX 20.
        if (keepAspectRatio) {
            // set width based on aspect-ratio if exists
            eventX = (int) (aspectRatio * eventY);
        }
        // increase height and width if both has space left
        // i.e. rect is not too small overall
        if (exceedsHeight(eventY, dimHeight) && exceedsWidth(eventX, dimWidth)) {
            // both exceed respectively
            applyRectBounds(eventX, eventY, dimWidth, dimHeight);
        } else if (eventY > 0 && eventX > 0) {

            // increase size of rect, since there is space left
            applyRectBounds(eventX, eventY, dimWidth, dimHeight);
        }
    }

    /**
     * The threshold is twice the height handle. This keeps the rectangle from shrinking below its
     * own handles once the handle has been measured.
     */
    private boolean exceedsHeight(final float eventY, final float height) {
        return (height + eventY) > (heightButtonSize * 2);
    }

    // endregion

    /**
     * Forces all listeners to be null.
     * This is to ensure garbage-collection will clean up no longer used listeners.
     */
    public void release() {
        // Afterwards the view cannot be used again: the listeners, the buttons and the viewport
        // are all gone.
        communicator = null;
        clearListeners(rectArea);
        clearListeners(changeWidthButton);
        clearListeners(changeHeightButton);
        clearListeners(confirmButton);
        clearListeners(cancelButton);
        clearListeners(viewport);
        moveButton.setOnTouchListener(null);
        if (rectArea != null) {
            rectArea.setOnTouchListener(null);
            rectArea.setClickable(false);
            rectArea = null;
        }
        releaseButton(changeBothButton);
        releaseButton(changeHeightButton);
        releaseButton(changeWidthButton);
        changeBothButton = null;
        changeHeightButton = null;
        changeWidthButton = null;
        releaseImageButton(confirmButton);
        releaseImageButton(cancelButton);
        confirmButton = null;
        cancelButton = null;

        // This releases and empties the viewport that was passed to the constructor, which affects
        // every other user of that viewport.
        if (viewport != null) {
            viewport.release();
            viewport.removeAllViews();
            viewport = null;
        }
    }

    // endregion

    private void moveRect(MotionEvent eventX) {
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
        int lWidth = lParams.width;
        int lHeight = lParams.height;
        // Touch coordinates are relative to the move button. A touch at its centre (half of 45 px)
        // does not move the rectangle, and a touch at 30 px shifts it by 7.5 px.
        float nuX = getX() + eventX.getX() - (MOVE_BUTTON_SIZE / (float) 2);
        float nuY = getY() + eventX.getY() - (MOVE_BUTTON_SIZE / (float) 2);
        this.setX(nuX);
        this.setY(nuY);
        cancelButton.setX(nuX);
        cancelButton.setY(nuY - BUTTON_SIZE - BUTTON_GAP);
        confirmButton.setX(nuX + CONFIRM_OFFSET);
        confirmButton.setY(nuY - BUTTON_SIZE - BUTTON_GAP);
        // Same centring as in the constructor, in float.
        moveButton.setX(nuX + (lWidth - MOVE_BUTTON_SIZE) / (float) 2);
        moveButton.setY(nuY + (lHeight - MOVE_BUTTON_SIZE) / (float) 2);
    }

    /**
     * Direction codes: 1 is horizontal, 2 is vertical, 3 is both. Any other value is ignored. The
     * current size comes from the layout params, not from the measured size.
     */
    private void resizeByHandle(float eventX, float eventY, int aDirection) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        final int dimWidth = params.width;
        final int dimHeight = params.height;

        switch (aDirection) {
            case 2: // vertical
                resizeHeight(eventX, eventY, dimWidth, dimHeight);
                break;
            case 3: // both directions
                resizeBoth(eventX, eventY, dimWidth, dimHeight);
                break;
            case 1: // horizontal
                resizeWidth(eventX, eventY, dimWidth, dimHeight);
                break;
            default:
                break;

        }
    }

    private void resizeWidth(float eventX, float eventY, int dimWidth, int dimHeight) {
        if (exceedsWidth(eventX, dimWidth)) {
            // change width
            applyRectBounds(eventX, eventY, dimWidth, dimHeight);
        } else if (eventX > 0) {

            // increase width of rect, since there is space left horizontally
            applyRectBounds(eventX, eventY, dimWidth, dimHeight);
        }
    }

    private boolean exceedsWidth(final float eventX, final float width) {
        return width + eventX > widthButtonSize * 2;
    }

    /**
     * Left and top stay fixed, so resizing grows or shrinks toward the right and bottom. The
     * cancel and confirm buttons therefore keep their place.
     */
    private void applyRectBounds(float eventX, float eventY, float width, float height) {
        int lParamLeft1 = this.getLeft();
        int lParamTop1 = this.getTop();
        float lWidth = (width + eventX);
        float lHeight = height + eventY;
        // The height is forced from the width. Example: width 200 and ratio 2 give height 100,
        // whatever the y offset was.
        if (keepAspectRatio) {
            lHeight = lWidth / aspectRatio;
        }

        RelativeLayout.LayoutParams lParams2 = new RelativeLayout.LayoutParams(MOVE_BUTTON_SIZE, MOVE_BUTTON_SIZE);
        lParams2.setMargins((int) (lParamLeft1 + (lWidth - MOVE_BUTTON_SIZE) / (float) 2), (int) (lParamTop1 + (lHeight - MOVE_BUTTON_SIZE) / (float) 2), 0, 0);
        moveButton.setLayoutParams(lParams2);

        // Both sizes are truncated to whole pixels.
        RelativeLayout.LayoutParams lParams3 = new RelativeLayout.LayoutParams((int) lWidth, (int) lHeight);
        lParams3.setMargins(lParamLeft1, lParamTop1, 0, 0);
        this.setLayoutParams(lParams3);
    }

    /**
     * Forces all views to be null so that the GC will clean up no longer used views.
     * This method might release listeners even though it is not as sophisticated as {@link #release()}.
     */
    public void releaseViews() {
        // Unlike release, this detaches the views from their parent and leaves the viewport
        // untouched.
        communicator = null;
        clearListeners(rectArea);
        clearListeners(changeWidthButton);
        clearListeners(changeHeightButton);
        clearListeners(confirmButton);
        clearListeners(cancelButton);
        if (rectArea != null) {
            rectArea.setOnTouchListener(null);
            rectArea.setClickable(false);
            rectArea = null;
        }
        detachViews();
        releaseButton(changeBothButton);
        releaseButton(changeHeightButton);
        releaseButton(changeWidthButton);
        changeBothButton = null;
        changeHeightButton = null;
        changeWidthButton = null;
        releaseImageButton(confirmButton);
        releaseImageButton(cancelButton);
        confirmButton = null;
        cancelButton = null;
    }

    private void releaseButton(STRectViewButton aButton) {
        if (aButton != null) {
            aButton.post(null);
            aButton.setOnTouchListener(null);
            aButton.setClickable(false);
            aButton.clearListeners();
        }
    }

    private void releaseImageButton(ImageButton aButton) {
        if (aButton != null) {
            aButton.setOnClickListener(null);
            aButton.setClickable(false);
        }
    }
}
