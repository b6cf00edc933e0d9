package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the viewer and lets the user zoom it with two fingers (1 up to the maximum zoom) and pan the
 * zoomed content with one finger. The zoom and pan are applied to the children as scale and
 * translation, so touches reach them in their own, unzoomed coordinates. When a pan reaches the edge
 * of the zoomed content, the finger moves over the content again and the scroll view inside scrolls.
 */
public class ZoomableViewport extends FrameLayout {

    /**
     * Told about the end of a zoom gesture and about vertical panning.
     */
    public interface ViewportListener {
        /**
         * @param newScale      the zoom the gesture ended with
         * @param previousScale the zoom before the gesture
         * @param scrollRatio   the vertical pan as a share of the zoomed height (0 = top)
         */
        void onScaleChanged(float newScale, float previousScale, float scrollRatio);

        void onScrolled(float lastY, float currentY, float ratio);
    }

    private float zoom = 1f;
    private float maxZoom = 1f;
    private float panX;
    private float panY;
    private float gestureStartZoom = 1f;
    private float lastX;
    private float lastY;
    private boolean loading;
    private boolean dispatchEnabled = true;
    private boolean rectViewTouched;
    private boolean childrenCancelled;
    private ViewportListener listener;
    private final ScaleGestureDetector scaleDetector;

    public ZoomableViewport(Context context) {
        this(context, null);
    }

    public ZoomableViewport(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                gestureStartZoom = zoom;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                notifyScaleChanged(gestureStartZoom);
            }
        });
        scaleDetector.setQuickScaleEnabled(false);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = Math.max(1f, maxZoom);
    }

    public float getZoom() {
        return zoom;
    }

    public void setListener(ViewportListener listener) {
        this.listener = listener;
    }

    /**
     * While loading, gestures are not taken; touches go straight to the children.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * With false (notes mode) the viewport neither zooms nor pans; touches go straight to the
     * children.
     */
    public void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }

    /**
     * A viewer rectangle is being dragged: the gesture that follows is not taken as zoom or pan.
     */
    public void setRectViewTouched(boolean rectViewTouched) {
        this.rectViewTouched = rectViewTouched;
    }

    /**
     * Back to zoom 1 and no pan; the listener is told if the zoom changed.
     */
    public void reset() {
        float previous = zoom;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        applyTransform();
        if (previous != 1f) {
            notifyScaleChanged(previous);
        }
    }

    /**
     * Applies the current zoom and pan again, e.g. after the content changed.
     */
    public void refresh() {
        clampPan();
        applyTransform();
        invalidate();
    }

    /**
     * Drops the zoom state without telling anyone.
     */
    public void clear() {
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        rectViewTouched = false;
        applyTransform();
    }

    public void release() {
        listener = null;
        clear();
    }

    /**
     * Maps a view laid over this viewport (same parent) from the zoomed screen to the unzoomed
     * content, in the parent's coordinates.
     */
    public RectF mapViewRect(View view) {
        float left = view.getX() - getX();
        float top = view.getY() - getY();
        float width = view.getLayoutParams() != null ? view.getLayoutParams().width : view.getWidth();
        float height = view.getLayoutParams() != null ? view.getLayoutParams().height : view.getHeight();
        float mappedLeft = (left - panX) / zoom + getX();
        float mappedTop = (top - panY) / zoom + getY();
        return new RectF(mappedLeft, mappedTop, mappedLeft + width / zoom, mappedTop + height / zoom);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        applyTransform();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean gesturesAllowed = dispatchEnabled && !loading && !rectViewTouched;
        if (action == MotionEvent.ACTION_DOWN) {
            childrenCancelled = false;
        }
        if (gesturesAllowed) {
            scaleDetector.onTouchEvent(event);
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && zoom > 1f
                    && !scaleDetector.isInProgress()) {
                panBy(event.getX() - lastX, event.getY() - lastY);
            }
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        } else {
            lastX = event.getX();
            lastY = event.getY();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            rectViewTouched = false;
        }

        if (gesturesAllowed && (scaleDetector.isInProgress() || event.getPointerCount() > 1)) {
            // A zoom gesture belongs to the viewport: the children get one cancel and then nothing
            // until the next gesture.
            if (!childrenCancelled) {
                childrenCancelled = true;
                MotionEvent cancel = MotionEvent.obtain(event.getDownTime(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        if (childrenCancelled) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void zoomAround(float targetZoom, float focusX, float focusY) {
        float newZoom = Math.max(1f, Math.min(targetZoom, maxZoom));
        // The content point under the focus stays where it is.
        panX = focusX - (focusX - panX) * newZoom / zoom;
        panY = focusY - (focusY - panY) * newZoom / zoom;
        zoom = newZoom;
        clampPan();
        applyTransform();
    }

    private void panBy(float dx, float dy) {
        float previousY = panY;
        panX += dx;
        panY += dy;
        clampPan();
        applyTransform();
        if (listener != null && previousY != panY) {
            listener.onScrolled(previousY, panY, getScrollRatio());
        }
    }

    private void clampPan() {
        float minX = Math.min(0f, getWidth() - getWidth() * zoom);
        float minY = Math.min(0f, getHeight() - getHeight() * zoom);
        panX = Math.max(minX, Math.min(0f, panX));
        panY = Math.max(minY, Math.min(0f, panY));
    }

    private float getScrollRatio() {
        float zoomedHeight = getHeight() * zoom;
        return zoomedHeight > 0 ? -panY / zoomedHeight : 0f;
    }

    private void notifyScaleChanged(float previousZoom) {
        if (listener != null) {
            listener.onScaleChanged(zoom, previousZoom, getScrollRatio());
        }
    }

    private void applyTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0f);
            child.setPivotY(0f);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            child.setTranslationX(panX);
            child.setTranslationY(panY);
        }
    }
}
