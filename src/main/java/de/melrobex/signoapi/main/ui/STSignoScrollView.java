/*
 * Scroll view that tracks where its visible area ends and lets callers scroll to a position and be
 * told when the motion is over. It reads the framework's private OverScroller by reflection and
 * polls it on the main looper until it finishes. A scroll-changed listener records positions only
 * after performClick or notifyChange unlocks listening and sets a reason. Across a rotation,
 * handleOrientationChange flags the change; the next size change hides the view and hands the
 * saved position to the communicator, and restoreAfterRotation scrolls back and shows the view
 * again.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;
import android.widget.ScrollView;

import app.layout.ScaleController;
import app.repaint.ChangeNotifier;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides an improved scrollview.
 */
public class STSignoScrollView extends ScrollView implements ChangeNotifier {
    private final static Logger LOGGER = Logger.getLogger("global");

    /**
     * Called at most once per waitForScrollFinished call, on the main thread, when the scroller
     * reports that it has stopped.
     */
    public interface ScrollFinishedListener {
        void onScrollFinished();
    }

    /**
     * onScrollSaved receives the state saved before a rotation; onScrollSettled fires each time
     * the listener recomputes the end of the visible area.
     */
    public interface ScrollCommunicator {
        void onScrollSaved(int visibleAreaEnd, int scrollY);

        void onScrollSettled();
    }

    public enum ScrollReason {
        JUMPED, MANUALLY, UNDEFINED
    }

    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    private ScrollCommunicator communicator;

    /**
     * Starts as null, so the listener ignores scrolls until performClick or notifyChange sets a
     * reason.
     */
    private ScrollReason scrollReason;
    private boolean scrollListeningLocked;
    private int lastScrollY;
    /**
     * Scroll offset plus measured height; for example, scrollY 300 and height 800 give 1100.
     */
    private int visibleAreaEnd;
    private int startScrollPosition;

    private OverScroller scroller;

    private boolean scrollerUnavailable;

    private boolean rotationChanged;

    private boolean scrollingEnabled = true;

    /**
     * Constructor.
     * @param context the current UI context.
     */
    public STSignoScrollView(final Context context) {
        // Both shorter constructors chain to the three-argument one, so every construction path
        // runs initScroller.
        this(context, null);
    }

    /**
     * Constructor.
     * @param context the current UI context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     */
    public STSignoScrollView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     * @param context the current UI context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     * @param defStyle an attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not look for default.
     */
    public STSignoScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initScroller();
    }

    private void resetState() {
        rotationChanged = false;
        // Scroll listening starts locked. It opens only after performClick, notifyChange or a
        // scrollToY…AndWait call.
        setScrollListeningLocked(true);
        lastScrollY = 0;
        visibleAreaEnd = 0;
        registerScrollListener();
    }

    private int getVisibleAreaEndPos() {
        return getScrollY() + getMeasuredHeight();
    }

    /**
     * Runs from onSizeChanged and acts only after handleOrientationChange has set rotationChanged;
     * it locks listening so the rotation's own scroll changes are not recorded.
     */
    private void hideForRotation() {
        if (rotationChanged) {
            scrollListeningLocked = true;
            setVisibility(INVISIBLE);
            if (communicator != null) {
                communicator.onScrollSaved(visibleAreaEnd, lastScrollY);
            }
        }
    }

    private void registerScrollListener() {
        scrollChangedListener = () -> {
            // Manual scrolls update lastScrollY only while unlocked; jumps update the visible area
            // even when locked and never change lastScrollY.
            if (scrollReason == ScrollReason.MANUALLY && !scrollListeningLocked) {
                lastScrollY = getScrollY();
                updateVisibleArea();
            }
            else if (scrollReason == ScrollReason.JUMPED) {
                updateVisibleArea();
            }
        };

        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    private void updateVisibleArea() {
        visibleAreaEnd = getVisibleAreaEndPos();
        if (communicator != null) {
            communicator.onScrollSettled();
        }
    }

    void saveStartScrollPosition() {
        startScrollPosition = getVisibleAreaEndPos();
    }

    /**
     * Unbind listeners.
     */
    public void release() {
        if (getViewTreeObserver() != null) {
            getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        // From here on, waitForScrollFinished polls stop and setScrollerActive does nothing, since
        // scroller is null.
        communicator = null;
        scroller = null;
        scrollChangedListener = null;
    }

    /**
     * Private scroller is accessed by reflection.
     */
    public void initScroller() {
        try {
            Field field;
            // Climbs the superclass chain to the framework ScrollView, which declares mScroller;
            // running out of superclasses throws a NullPointerException so the catch below handles
            // it.
            Class clasz = this.getClass();
            do {
                clasz = clasz.getSuperclass();
                if (clasz == null) {
                    throw new NullPointerException();
                }
            } while (!clasz.getName().equals("android.widget.ScrollView"));

            field = clasz.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = (OverScroller) field.get(this);
        }
        catch (NoSuchFieldException | IllegalArgumentException | SecurityException
               | IllegalAccessException | NullPointerException exception) {
            // scroller stays null, so scrolling still works but finish listeners are never called.
            scrollerUnavailable = true;
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
        }
        // Runs whether or not reflection succeeded, so the scroll listener is registered in both
        // cases.
        resetState();
    }

    /**
     * Checks if the ScrollView has no scroller available.
     * @return {@code true} if no scroller is available, {@code false} otherwise.
     */
    public boolean isScrollerUnavailable() {
        return scrollerUnavailable;
    }

    /**
     * Recomputes the value from the current scroll position on every call.
     */
    public int getStartScrollPosition() {
        saveStartScrollPosition();
        return startScrollPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled, the view never intercepts, so touches go to the children and
        // cannot start a drag from here.
        if (!scrollingEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        hideForRotation();
    }

    @Override
    public boolean performClick() {
        super.performClick();

        // A click unlocks listening and marks later scrolls as manual.
        scrollListeningLocked = false;
        scrollReason = ScrollReason.MANUALLY;

        return true;
    }

    public void setCommunicator(ScrollCommunicator communicator) {
        this.communicator = communicator;
    }

    public void setRotationChanged(boolean rotationChanged) {
        this.rotationChanged = rotationChanged;
    }

    void setScrollListeningLocked(boolean scrollListeningLocked) {
        this.scrollListeningLocked = scrollListeningLocked;
    }

    public void setScrollReason(ScrollReason scrollReason) {
        this.scrollReason = scrollReason;
    }

    /**
     * Enables or disables scrolling.
     * @param scrollingEnabled {@code true} if scrolling should be enabled, {@code false} if it should be disabled.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    /**
     * Restores the saved state, jumps to scrollY without animation, unlocks listening and shows
     * the view that hideForRotation hid, then waits for the scroller to settle before calling the
     * listener.
     */
    public void restoreAfterRotation(int scrollY, int visibleAreaEnd, STSignoScrollView.ScrollFinishedListener listener) {
        lastScrollY = scrollY;
        this.visibleAreaEnd = visibleAreaEnd;

        setRotationChanged(false);
        scrollToY(scrollY, false);
        scrollListeningLocked = false;

        setVisibility(VISIBLE);

        waitForScrollFinished(listener);
    }

    /**
     * Unlocks listening before jumping without animation, so the resulting scroll change can be
     * recorded once a reason is set.
     */
    public void scrollToYAndWait(int scrollY, STSignoScrollView.ScrollFinishedListener listener) {
        scrollListeningLocked = false;
        scrollToY(scrollY, false);

        waitForScrollFinished(listener);
    }

    public void scrollToYAndWait(int scrollY, boolean shouldSmoothScroll, STSignoScrollView.ScrollFinishedListener listener) {
        scrollListeningLocked = false;
        scrollToY(scrollY, shouldSmoothScroll);

        waitForScrollFinished(listener);
    }

    /**
     * Only a real switch between portrait and landscape flags the rotation and stops any running
     * scroll.
     */
    public void handleOrientationChange(Configuration newConfig) {
        boolean orientationToggled = toggleOrientationLock(newConfig);
        if (orientationToggled) {
            rotationChanged = true;
            setScrollerActive(false);
        }
    }

    private void scrollToY(int scrollToPosition, boolean shouldSmoothScroll) {
        LOGGER.log(Level.FINEST, String.format("Called scrolling to position %s", scrollToPosition));

        if (shouldSmoothScroll) {
            smoothScrollTo(0, scrollToPosition);
        }
        else {
            scrollTo(0, scrollToPosition);
        }
    }

    public void waitForScrollFinished(ScrollFinishedListener listener) {
        final Handler waitForScrollFinishedHandler = new Handler(Looper.getMainLooper());

        // Polls every 5 ms on the main looper; each call uses its own handler, so clearing that
        // handler's queue affects only this wait.
        waitForScrollFinishedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scroller == null) {
                    // Released or never found: polling stops and the listener is not called.
                    waitForScrollFinishedHandler.removeCallbacksAndMessages(null);
                }
                else if (scroller.isFinished()) {
                    LOGGER.log(Level.FINEST, "Scrolling finished");
                    // visibleAreaEnd is refreshed before the listener runs, so the listener sees
                    // the final position.
                    visibleAreaEnd = getVisibleAreaEndPos();
                    // listener must not be null, because it is called here without a check.
                    listener.onScrollFinished();
                    waitForScrollFinishedHandler.removeCallbacksAndMessages(null);
                }
                else {
                    LOGGER.log(Level.FINEST, "Scrolling is running");
                    waitForScrollFinishedHandler.postDelayed(this, 5L);
                }
            }
        }, 5L);
    }

    /**
     * Updates the orientation shared through ScaleController and returns true only for a change
     * from landscape to portrait or from portrait to landscape; any other pair, such as the same
     * orientation again, leaves it untouched and returns false.
     */
    private boolean toggleOrientationLock(Configuration newConfig) {
        if (ScaleController.getOrientation() == Configuration.ORIENTATION_LANDSCAPE
                && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ScaleController.setOrientation(Configuration.ORIENTATION_PORTRAIT);
            return true;
        }
        else if (ScaleController.getOrientation() == Configuration.ORIENTATION_PORTRAIT
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ScaleController.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
            return true;
        }
        return false;
    }

    /**
     * Unlocks listening and marks later scrolls as jumps, so the visible area is refreshed without
     * changing lastScrollY.
     */
    @Override
    public void notifyChange() {
        setScrollListeningLocked(false);
        scrollReason = STSignoScrollView.ScrollReason.JUMPED;
    }

    /**
     * Passing false forces the scroller to finish at once; nothing happens if the scroller could
     * not be obtained or has been released.
     */
    public void setScrollerActive(boolean active) {
        if (scroller != null) {
            scroller.forceFinished(!active);
        }
    }
}
