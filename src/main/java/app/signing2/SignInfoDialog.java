package app.signing2;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.melrobex.signoapi.R;

import java.util.Iterator;
import java.util.List;

import app.imageutil.DisplayInfo;

/**
 * Dialog listing the signature fields
 */
public class SignInfoDialog extends DialogFragment implements View.OnClickListener{

    private List signInfoItems;
    private DismissListener dismissListener;
    private DisplayInfo signData;
    private SizeF anchorSize;
    private int[] anchorOffsets;

    /**
     * The framework recreates fragments through this constructor, which leaves items and layout
     * data null; restoreDialogState dismisses such a recreated dialog in onCreate.
     */
    public SignInfoDialog(){}

    public SignInfoDialog(List signInfoItems, DisplayInfo signData) {
        this.signInfoItems = signInfoItems;
        this.signData = signData;
        anchorSize = signData.getScaledSize();
        anchorOffsets = signData.getSampleIndices();
    }

    private int getScreenOrientation() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        return orientation;
    }

    private boolean isLowResolution(){
        String res = getResources().getString(R.string.resolution);
        // Only these resource values count as low resolution; anything else gets the anchored
        // dialog layout.
        return res.equals("0") || res.equals("320") || res.equals("360") || res.equals("480");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the style is set, so a dialog restored from saved state is dismissed, since
        // its constructor data was not saved.
        restoreDialogState(savedInstanceState);

        if (isLowResolution()) {
            // In this case we start a dialog with a custom full screen style. This is usually
            // not the case for higher resolution devices, where by default a Alert Dialog is shown.
            setStyle(STYLE_NORMAL, R.style.fullSignInfoScreenDialogStyle);
        } else {
            setStyle(STYLE_NORMAL, androidx.appcompat.R.style.Theme_AppCompat_Dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sized here because the dialog window exists by now; the anchored size and position are
        // only computed here.
        layoutWindow(getScreenOrientation());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true, so any restored bundle makes restoreDialogState dismiss the recreated
        // dialog.
        outState.putBoolean("wasSignInfoDialogOpened", true);
    }

    public void setDismissListener(DismissListener listener){
        dismissListener = listener;
    }

    /**
     * Only the full-screen low-resolution layout is redone; the anchored layout is left as
     * onResume set it.
     */
    public void relayoutWindow() {
        if (isLowResolution()) {
            layoutWindow(getScreenOrientation());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.signoapi_sign_summary_info, container, false);

        // Without a dialog window or constructor data, the content is returned bare: no title
        // removal, text size, cancel listener or signature rows.
        if ((getDialog() == null) || (getDialog().getWindow() == null) || (signData == null)){
            return content;
        }

            /* disable TitleBar */
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // set text size of sign fields dependent of resolution
        TextView tv = content.findViewById(R.id.signFields);
        float dpStep = signData.getDpStep(isLowResolution());
        // setTextSize(float) takes sp, so a step of 12 gives 14sp.
        tv.setTextSize(dpStep + 2);

        ((ImageButton) content.findViewById(R.id.sign_info_cancelbtn)).setOnClickListener(this);

        LinearLayout signatures = (LinearLayout) content.findViewById(R.id.sign_info_signatures_ll);

        // Every item must be a SignItemView, or the cast fails.
        for (Iterator it = signInfoItems.iterator(); it.hasNext();) {

            SignItemView itemView = (SignItemView) it.next();
            signatures.addView(itemView.getItemLayout());
        }

        // Not cancelable, so the cancel button is the only way out, and it notifies the listener
        // first.
        this.setCancelable(false);
        getDialog().getWindow().setWindowAnimations(R.style.signo_default_capture_animation);
        return content;
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.sign_info_cancelbtn) {
            // Requires setDismissListener before the button is pressed; detach clears the
            // listener.
            dismissListener.onDismiss();
            dismiss();
        }
    }

    private void restoreDialogState(Bundle savedState) {

        if (savedState != null) {

            boolean wasDialogOpened = savedState.getBoolean("wasSignInfoDialogOpened");
            if (wasDialogOpened) {
                dismiss();
            }
        }
    }

    private void layoutWindow(int orientation) {

        if (getDialog() == null) return;
        Window window = getDialog().getWindow();
        if (window == null) return;
        Size sSize = signData.getScreenSize();

        if (isLowResolution()) {
            window.setLayout(sSize.getWidth(), sSize.getHeight());
        } else {
            positionWindow(sSize, window, orientation);
        }
    }

    private void positionWindow(Size screenSize, Window window, int orientation) {

        // Work with LayoutParams
        WindowManager.LayoutParams wLayoutParams = window.getAttributes();

        wLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        float newWidth = 0;
        float newHeight = 0;
        // Landscape uses half the anchor width and height/1.3 truncated; for example a 1000x800
        // anchor gives 500x615, and portrait gives 769x400. Any other orientation leaves 0x0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newWidth = anchorSize.getWidth() / 2.0F;
            newHeight = (int) (anchorSize.getHeight() / 1.3);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            newWidth = (int) (anchorSize.getWidth() / 1.3);
            newHeight = anchorSize.getHeight() / 2.0F;
        }

        // Index 0 of the sample indices is used as the anchor's left edge and index 1 as its top.
        int dialogTop = anchorOffsets[1];
        wLayoutParams.x = (int) computeXOffset(newWidth, anchorOffsets[0], screenSize);
        wLayoutParams.y = (int) computeYOffset(newHeight, dialogTop, screenSize);

        window.setLayout((int) newWidth, (int) newHeight);
        window.setAttributes(wLayoutParams);
    }

    private float computeYOffset(float newHeight, int dialogTop, Size screenSize) {

        // the vertical offset from which the top left corner of the dialog should be vertically centered
        float offsetYSigDocView = dialogTop + (anchorSize.getHeight() - newHeight) / 2.0f;
        // the vertical offset to align the center of the screen with the top left corner of the dialog
        float offsetYScreen = (screenSize.getHeight() - newHeight) / 2.0f;
        // The dialog window is centered by default, so x and y are offsets from that centered
        // spot. For example, an anchor at left 100 that is 1000 wide, a width of 500 and a screen
        // 1080 wide give 350 - 290 = 60.
        return offsetYSigDocView - offsetYScreen;
    }

    private float computeXOffset(float newWidth, float dialogLeft, Size screenSize) {

        // the horizontal offset from which the top left corner of the dialog should be horizontally centered
        float offsetXSigDocView = dialogLeft + (anchorSize.getWidth() - newWidth) / 2.0f;
        // the horizontal offset to align the center of the screen with the top left corner of the dialog
        float offsetXScreen = (screenSize.getWidth() - newWidth) / 2.0f;
        return offsetXSigDocView - offsetXScreen;
    }

    /**
     * Releases the item views and drops the listener; the item list itself is kept.
     */
    public void detach() {

        dismissListener = null;

        if (signInfoItems != null) {

            for (Iterator it = signInfoItems.iterator(); it.hasNext();) {

                SignItemView itemView = (SignItemView) it.next();
                itemView.release();
            }
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
