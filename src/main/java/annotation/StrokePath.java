package annotation;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.DeviceUtils;

/**
 * A StrokePath is a single drawing line on the pdf.
 */
public class StrokePath {

  /**
   * The path of the current stroke.
   */
  private final Path path;
  /**
   * The paint of the current stroke.
   */
  private final Paint paint;
  /**
   * The current drawn page index.
   */
  private final int page;
  /**
   * The current drawn rect bounds.
   */
  private final RectF bounds;


  public StrokePath(Path path, int page, int color, float strokeWidth, Paint brush) {
    this.path = path;
    this.page = page;
    bounds = new RectF();
    // The brush is copied so that setting color and width leaves the shared brush unchanged.
    paint = new Paint(brush);
    paint.setColor(color);
    paint.setStrokeWidth(strokeWidth);
  }


  /**
   * The stroke is centred on the path, so the bounds grow by half the stroke width on each side. A
   * negative left or top is then shifted to 0 while the size is kept. With width 4 and path left
   * 1, left becomes -1, then 0, and right moves by 1.
   */
  public void updateBounds() {
    path.computeBounds(bounds, true);
    float inset = paint.getStrokeWidth() / 2f;
    bounds.inset(-inset, -inset);
    if (bounds.left < 0f) {
      bounds.offset(-bounds.left, 0);
    }

    if (bounds.top < 0f) {
      bounds.offset(0, -bounds.top);
    }
  }

  public int getPage() {
    return page;
  }

  public Paint getPaint() {
    return paint;
  }

  public Path getPath() {
    return path;
  }

  public Rect getBounds() {
    // The bounds are recomputed on every call, so they follow later path changes.
    updateBounds();
    return DeviceUtils.toRect(bounds);
  }

  public void reset() {
    path.reset();
  }
}
