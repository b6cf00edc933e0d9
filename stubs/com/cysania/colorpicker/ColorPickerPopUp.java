// Stand-in for com.cysania.colorpicker (a renamed copy of a colour-picker library that no registry
// serves): a dialog to pick one colour from a hue bar and a saturation/value square (plus an alpha
// bar when setShowAlpha(true)), showing the old and the new colour. The library's popup layout
// cannot be pinned (its layout and string ids collide with the SDK's), so the views are built in
// code and carry the pinned ids (dialogTitleText, colorPickerView, hueImageView, alphaImageView,
// viewOldColor, viewNewColor, positiveButton, negativeButton). The positive button hands the
// colour to OnPickColorListener.onColorPicked and closes the dialog; the negative one calls
// onCancel (the caller closes it with dismissDialog).
package com.cysania.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysania.colorpicker.util.ColorUtil;

public class ColorPickerPopUp {

    public interface OnPickColorListener {
        void onColorPicked(int color);

        void onCancel();
    }

    private final Context context;
    private boolean showAlpha = true;
    private int defaultColor = Color.BLACK;
    private String dialogTitle;
    private OnPickColorListener listener;
    private AlertDialog dialog;
    private final float[] hsv = new float[3];
    private int alpha = 255;
    private View newColorView;
    private ColorPickerView colorPickerView;

    public ColorPickerPopUp(Context context) {
        this.context = context;
    }

    public ColorPickerPopUp setShowAlpha(boolean showAlpha) {
        this.showAlpha = showAlpha;
        return this;
    }

    public ColorPickerPopUp setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        return this;
    }

    public ColorPickerPopUp setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public ColorPickerPopUp setOnPickColorListener(OnPickColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        if (context == null) return;
        Color.colorToHSV(defaultColor, hsv);
        alpha = showAlpha ? Color.alpha(defaultColor) : 255;

        int pad = ColorUtil.dpToPixel(context, 16f);
        int side = ColorUtil.dpToPixel(context, 240f);
        int bar = ColorUtil.dpToPixel(context, 32f);
        LinearLayout root = new LinearLayout(context);
        root.setId(R.id.colorPickerBaseLayout);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setId(R.id.dialogTitleText);
        title.setText(dialogTitle);
        root.addView(title);

        colorPickerView = new ColorPickerView(context);
        colorPickerView.setId(R.id.colorPickerView);
        colorPickerView.setHue(hsv[0]);
        colorPickerView.setOnTouchListener((v, e) -> {
            if (!isTouch(e)) return false;
            hsv[1] = clamp(e.getX() / Math.max(1, v.getWidth()));
            hsv[2] = 1f - clamp(e.getY() / Math.max(1, v.getHeight()));
            updateNewColor();
            return true;
        });
        root.addView(colorPickerView, new LinearLayout.LayoutParams(side, side));

        View hue = new View(context);
        hue.setId(R.id.hueImageView);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        hue.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hues));
        hue.setOnTouchListener((v, e) -> {
            if (!isTouch(e)) return false;
            hsv[0] = Math.min(359.99f, 360f * clamp(e.getX() / Math.max(1, v.getWidth())));
            colorPickerView.setHue(hsv[0]);
            updateNewColor();
            return true;
        });
        root.addView(hue, new LinearLayout.LayoutParams(side, bar));

        if (showAlpha) {
            View alphaBar = new View(context);
            alphaBar.setId(R.id.alphaImageView);
            alphaBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.TRANSPARENT, Color.BLACK}));
            alphaBar.setOnTouchListener((v, e) -> {
                if (!isTouch(e)) return false;
                alpha = Math.round(255 * clamp(e.getX() / Math.max(1, v.getWidth())));
                updateNewColor();
                return true;
            });
            root.addView(alphaBar, new LinearLayout.LayoutParams(side, bar));
        }

        LinearLayout preview = new LinearLayout(context);
        View oldColor = new View(context);
        oldColor.setId(R.id.viewOldColor);
        oldColor.setBackgroundColor(defaultColor);
        preview.addView(oldColor, new LinearLayout.LayoutParams(side / 2, bar));
        newColorView = new View(context);
        newColorView.setId(R.id.viewNewColor);
        preview.addView(newColorView, new LinearLayout.LayoutParams(side / 2, bar));
        root.addView(preview);

        LinearLayout buttons = new LinearLayout(context);
        Button negative = new Button(context);
        negative.setId(R.id.negativeButton);
        negative.setText(android.R.string.cancel);
        negative.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
        Button positive = new Button(context);
        positive.setId(R.id.positiveButton);
        positive.setText(android.R.string.ok);
        positive.setOnClickListener(v -> {
            if (listener != null) listener.onColorPicked(getColor());
            dismissDialog();
        });
        buttons.addView(negative);
        buttons.addView(positive);
        root.addView(buttons);

        updateNewColor();
        dialog = new AlertDialog.Builder(context).setView(root).create();
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void updateNewColor() {
        if (newColorView != null) newColorView.setBackgroundColor(getColor());
    }

    private static boolean isTouch(MotionEvent e) {
        int a = e.getActionMasked();
        return a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP;
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
