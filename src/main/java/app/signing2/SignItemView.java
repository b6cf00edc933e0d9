/*
 * Builds one list entry from an inflated layout: a page preview bitmap, a page label, and a list
 * of signature-field names added through createSignTextView. Items compare, test equal and hash by
 * page number alone, so sorting orders them by page and two items for the same page are equal. The
 * context is held through a weak reference, and release drops every view and that reference.
 */
package app.signing2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.melrobex.signoapi.R;

import app.imageutil.DisplayInfo;
import app.layout.ScaleController;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * The class {@code SignItemView} is a list item showing a page preview
 * and the names of the signature fields on that page.
 */
public class SignItemView implements Comparable {

    private TextView pageText;
    private ImageView imageView;
    private LinearLayout itemLayout;
    private LinearLayout signNameList;
    private int page;
    /**
     * Read by createSignTextView and applyStyle whenever a name view is built or styled.
     */
    private WeakReference contextRef;

    public SignItemView(WeakReference context, Bitmap bitmap, int page) {
        // When the context is already gone or no inflater is returned, the constructor stops
        // early, leaving the views null and page at 0.
        if (context.get() == null) {
            return;
        }
        this.contextRef = context;
        LayoutInflater inflater = (LayoutInflater) ((Context) context.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.signoapi_sign_item, null, false);
        itemLayout = view.findViewById(R.id.sign_item_rel);
        signNameList = view.findViewById(R.id.sign_item_signamelist);
        imageView = view.findViewById(R.id.sign_item_image);
        pageText = view.findViewById(R.id.sign_item_page);
        this.page = page;
        setPageLabel(page);
        setPreview(bitmap);

    }

    private void setPreview(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public int getPage() {
        return page;
    }

    LinearLayout getItemLayout() {
        return itemLayout;
    }

    @Override
    public int compareTo(Object o) {
        // A non-SignItemView argument fails the cast with a ClassCastException.
        return comparePage((SignItemView) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignItemView that = (SignItemView) o;
        // Only the page counts, matching hashCode and compareTo.
        return page == that.page;
    }

    @Override
    public int hashCode() {
        return Objects.hash(page);
    }

    public void addSignName(TextView textView) {
        signNameList.addView(textView);
    }

    private void setPageLabel(int page) {
        String label = "Page " + page;
        pageText.setText(label);
    }

    /**
     * Builds a one-line, middle-ellipsized name view, styles it as enabled or deactivated, sizes
     * it for list or item mode, and appends it to this item before returning it.
     */
    public TextView createSignTextView(boolean isDeactive, boolean isInList, String text, DisplayInfo renderer) {
        LinearLayout.LayoutParams params = new LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView((Context) contextRef.get());
        textView.setText(text);
        applyStyle(textView, isDeactive);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        float textSize = getTextSize(renderer, isInList);
        textView.setTextSize(textSize);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        applyLayout(textView, isInList, renderer, params);
        textView.setEnabled(!isDeactive);
        addSignName(textView);
        return textView;
    }

    private void applyLayout(TextView textView, boolean isInList, DisplayInfo renderer,
                             LinearLayout.LayoutParams params) {
        int width;
        if (isInList) {
            // List mode uses 90% of the screen width with a 15 px bottom margin. Item mode uses
            // 65% of the item width; in portrait with a scaled width of 1300, that is 1000 * 0.65
            // = 650.
            width = (int) (renderer.getScreenWidth() * 0.9f);
            params.setMargins(0, 0, 0, 15);
            params.weight = 0.7f;
        } else {
            width = (int) (getItemWidth(renderer) * 0.65f);
            params.setMargins(0, 0, 0, 25);
            params.weight = 0.5f;
        }
        textView.setWidth(width);
        textView.setLayoutParams(params);
        // Each new name view also resets the page label to the same text size.
        pageText.setTextSize(getTextSize(renderer, isInList));
    }

    private float getTextSize(DisplayInfo renderer, boolean isInList) {
        return renderer.getDpStep(isInList);
    }

    private void applyStyle(TextView textView, boolean isDeactive) {
        if (isDeactive) {
            textView.setBackgroundResource(R.drawable.signoapi_sign_item_rounded_text_deactive);
            textView.setTextColor(ContextCompat.getColor((Context) contextRef.get(), R.color.signoapi_gray));
        } else {
            textView.setBackgroundResource(R.drawable.signoapi_sign_item_rounded_text);
            textView.setTextColor(ContextCompat.getColor((Context) contextRef.get(), R.color.signoapi_black));
        }
    }

    /**
     * Landscape uses half the scaled width and portrait the width divided by 1.3; any other
     * orientation yields 0.
     */
    private int getItemWidth(DisplayInfo renderer) {
        int orientation = ScaleController.getOrientation();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (int) renderer.getScaledSize().getWidth() / 2;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return (int) (renderer.getScaledSize().getWidth() / 1.3f);
        }
        return 0;
    }

    public int comparePage(SignItemView o) {
        int toCompare = o.getPage();
        // Negative when this page comes first: page 2 against page 5 gives -3.
        return this.page - toCompare;
    }

    /**
     * Drops the view and context references; the item cannot build or style name views after this.
     */
    public void release() {
        imageView = null;
        itemLayout = null;
        pageText = null;
        signNameList = null;
        contextRef = null;
    }
}
