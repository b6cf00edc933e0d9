/*
 * Callback interface that receives form field page, name and rectangle updates, then a completion
 * call.
 */
package app.signing;

import android.graphics.RectF;

public interface FormFieldListener {

    void onFieldUpdate(int pageIndex, String fieldName, RectF rect);

    void onComplete();
}
