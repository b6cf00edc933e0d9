/*
 * Dropdown adapter for ChoiceFormField that narrows row padding, gives each row the parent's width
 * and highlights the row at the owner's selectedIndex.
 */
package form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.melrobex.signoapi.R;

import java.util.List;

class DropDownAdapter extends ChoiceFormField.ChoiceAdapter {

    final ChoiceFormField owner;

    DropDownAdapter(ChoiceFormField choiceFormField, Context context, int selectedItemView, List objects) {
        // ChoiceAdapter is an inner class, so its constructor is invoked on the owning field.
        choiceFormField.super(context, selectedItemView, objects);
        owner = choiceFormField;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View dropDownItem = super.getDropDownView(position, convertView, parent);
        View contentDropDownItem = dropDownItem;
        contentDropDownItem.setPadding(2, contentDropDownItem.getPaddingTop(), contentDropDownItem.getPaddingRight(), contentDropDownItem.getPaddingBottom());
        owner.copyWidth(contentDropDownItem, parent);
        // The selected row gets a fixed color and the others the normal spinner background, which
        // also resets recycled rows.
        if (position == owner.selectedIndex) {
            contentDropDownItem.setBackgroundColor(-3355444);
        } else {
            contentDropDownItem.setBackgroundResource(R.drawable.signoapi_spinner_color);
        }
        return contentDropDownItem;
    }
}
