/*
 * Gathers the strokes drawn on one page, grows one bounding box around them, and cuts that region
 * out of a full-page bitmap. Callers add strokes with addPaths and then call renderImage, which
 * expands the box before it computes the crop.
 */
package annotation;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import app.imageutil.BitmapUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class PageAnnotations {

  private final List paths;
  private final RectF unionBounds;
  private Bitmap image;
  private int page;
  private Rect cropRect;

  public PageAnnotations(int page) {
    this.page = page;
    // Starts inverted, so the first stroke's edges replace each side.
    unionBounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE,
        Float.MIN_VALUE, Float.MIN_VALUE);
    paths = new ArrayList<StrokePath>();
  }

  public Bitmap getImage() {
    return image;
  }

  public int getPage() {
    return page;
  }

  public Rect getCropRect() {
    return cropRect;
  }

  public RectF getBounds() {
    return unionBounds;
  }


  /**
   * Left and right are kept, while top and bottom become relative to targetRect.top. For example,
   * a box top of 120 and bottom of 300 with a target top of 100 gives a crop top of 20 and bottom
   * of 200. A box top of 80 would give -20, which is clamped to 0.
   */
  private Rect computeCrop(Rect targetRect) {
    Rect unionBoundsRect = DeviceUtils.toRect(unionBounds);
    int cropTop = unionBoundsRect.top - targetRect.top;
    cropTop = cropTop < 0 ? 0 : cropTop;
    int cropBottom = unionBoundsRect.bottom - targetRect.top;
    return new Rect(unionBoundsRect.left, cropTop, unionBoundsRect.right, cropBottom);
  }

  /**
   * Elements must be StrokePath objects, because expandBounds casts each one.
   */
  public void addPaths(List strokes) {
    paths.addAll(strokes);
  }

  public void setCropRect(Rect rect) {
    this.cropRect = rect;
  }

  /**
   * The crop computed here is not stored in the cropRect field; only setCropRect sets that field.
   */
  public void renderImage(Bitmap scaledMaxFull, Rect targetRect) {
    expandBounds(targetRect);
    Rect cropRect = computeCrop(targetRect);
    image = BitmapUtils.crop(scaledMaxFull, cropRect);
  }

  /**
   * The box only grows across calls. Left and top are clamped at 0, and right and bottom at
   * canvasRect.
   */
  public void expandBounds(Rect canvasRect) {
    for (int index = 0; index < paths.size(); index++) {
      StrokePath entry = (StrokePath) paths.get(index);
      Rect bounds = entry.getBounds();
      if (bounds.left < this.unionBounds.left) {
        this.unionBounds.left = bounds.left;
        if (this.unionBounds.left < 0f) {
          this.unionBounds.left = 0f;
        }
      }
      if (bounds.top < this.unionBounds.top) {
        this.unionBounds.top = bounds.top;
        if (this.unionBounds.top < 0f) {
          this.unionBounds.top = 0f;
        }
      }
      if (bounds.right > unionBounds.right) {
        this.unionBounds.right = bounds.right;
        if (bounds.right > canvasRect.right) {
          this.unionBounds.right = canvasRect.right;
        }
      }
      if (bounds.bottom > unionBounds.bottom) {
        this.unionBounds.bottom = bounds.bottom;
        if (bounds.bottom > canvasRect.bottom) {
          this.unionBounds.bottom = canvasRect.bottom;
        }
      }
    }

  }
}
