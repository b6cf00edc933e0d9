/*
 * Static helpers that paint onto a caller-supplied mutable bitmap, each through a fresh Canvas: a
 * centred grey watermark from packed text, a timestamp in the bottom-left corner, pen points as
 * round dots, and a source bitmap fitted inside a target. createStrokePaint supplies the
 * round-capped fill-and-stroke paint that drawPoints uses, and colours that fail validation become
 * opaque blue.
 */
package app.imageutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Pair;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import licence.ColorValidator;
import licence.PackedText;
import ixvinex.TimedPoint;

public abstract class BitmapPainter {

    /**
     * Draws nothing unless active is true. The packed text is decoded again on every measurement
     * and once more when drawn.
     */
    public static void drawWatermark(Bitmap bitmap, boolean active) {
        if (active) {
            int[] enc = { 57315330, 527128, 26434512, 12248196, 56538054, 38778880, 11641833, 36620750, 57056238, 53588496
                    , 42263559, 17494874, 26175420, 4843388, 56278962, 31374072, 36822627, 43392434, 41227191, 48341818
                    , 26175420, 4843388, 26693604, 19653004, 57056238, 53588496 };

            Canvas canvas = new Canvas(bitmap);

            int size=1;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            p.setColor( Color.GRAY );
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setAntiAlias(true);
            p.setDither(true);
            p.setFilterBitmap(true);
            int newWidth =0;
            // Grows the text size by one from 1 until the measured width reaches the bitmap width
            // divided by 1.6, or the size reaches 1000; an 800 px bitmap gives a 500 px target.
            do{
                newWidth = (int) (bitmap.getWidth()/1.6);
                p.setTextSize(size++);
            }while((int)p.measureText( PackedText.decode( enc) ) < newWidth && size < 1000);


            // Centres on the target width, not the measured text width, so for 800 px the text
            // starts at x = 150.
            int x = (bitmap.getWidth() - newWidth)/2;

            // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // until the glyphs sit vertically centred.
            int y = (int) (canvas.getHeight()/2D - (p.descent()+p.ascent())/2 );

            canvas.drawText( PackedText.decode( enc ), x, y , p);
        }

    }

    /**
     * The stroke width is left at its default because drawPoints sets it for each point.
     */
    public static Paint createStrokePaint(int colour) {
        Paint P = new Paint(Paint.ANTI_ALIAS_FLAG);
        P.setColor( validOrDefaultColor(colour) );
        P.setAntiAlias(true);
        P.setStyle(Paint.Style.FILL_AND_STROKE);
        P.setStrokeJoin(Paint.Join.ROUND);
        P.setStrokeCap(Paint.Cap.ROUND);
        P.setDither(true);
        P.setFilterBitmap(true);
        return P;
    }

    public static void drawTimestamp(Bitmap bitmap, Date date, DateFormat format, int colour) {
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (format != null) {
            String text = format.format(date);
            p.setStyle(Paint.Style.FILL);
            p.setColor(colour);
            p.setAntiAlias(true);
            p.setDither(true);
            p.setFilterBitmap(true);
            float xLength = bitmap.getWidth();
            //determine the font size
            p.setTextSize(25);
            float textWidth = p.measureText(text);
            int size = 25;
            // Shrinks from size 25 one step at a time until the text fits the bitmap width; it
            // stops at 10, so very long text can still run past the right edge.
            while (textWidth > xLength && size > 10) {
                size--;
                p.setTextSize(size);
                textWidth = p.measureText(text);
            }
            canvas.drawText(text, 5, bitmap.getHeight() - 5, p);
        }
    }

    private static int validOrDefaultColor(int colour) {
        // Colours rejected by ColorValidator fall back to opaque blue.
        return ColorValidator.isValid(colour) ? colour: 0xFF0000FF;
    }

    public static void drawPoints(Bitmap bitmap, List<TimedPoint> buffer, int drawColour, float pressureFactor, float scaleFactor,   Pair<Integer,Integer> offset ) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = createStrokePaint(drawColour);
        for (TimedPoint point : buffer) {
            paint.setStrokeWidth(pressureFactor * point.getPressure());
            // Shift first, then scale: (150, 80) with offset (100, 50) and scale 2 lands at (100,
            // 60). With FILL_AND_STROKE, the dot grows with the stroke width even though the
            // radius is fixed.
            float x = (point.getX() - offset.first) * scaleFactor;
            float y = (point.getY() - offset.second) * scaleFactor;
            canvas.drawCircle(x, y, 1.2F, paint);
        }
    }

    public static void drawFitted(Bitmap source, Bitmap target) {
        Canvas canvas = new Canvas(target);
        int targetWidth = canvas.getWidth();
        int targetHeight = canvas.getHeight();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // The larger ratio keeps the whole source inside the target with its aspect ratio:
        // 1000x500 into 400x400 gives scale 2.5, a 400x200 image at the top-left, and the rest of
        // the target untouched.
        float scale = Math.max(sourceWidth / (float) targetWidth, sourceHeight / (float) targetHeight);
        canvas.drawBitmap(source, null, new Rect(0, 0,
                (int) (sourceWidth / scale),
                (int) (sourceHeight / scale)), null);
    }
}
