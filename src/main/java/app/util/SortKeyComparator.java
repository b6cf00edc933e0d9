/*
 * Orders two objects by an integer key: page number when both are FormField, alignment when both
 * are SignatureFormField; any other pair compares equal.
 */
package app.util;

import java.util.Comparator;

import app.field.FormField;
import form.SignatureFormField;

/**
 * Implementation of {@link Comparator}.
 */
public class SortKeyComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Both keys stay 0 for a mixed or unknown pair, so the result is 0.
        int o1PageNumber = 0;
        int o2PageNumber = 0;
        if (o1 instanceof FormField && o2 instanceof FormField) {
            FormField first = (FormField) o1;
            FormField second = (FormField) o2;
            o1PageNumber = first.getPageNumber();
            o2PageNumber = second.getPageNumber();
        } else if (o1 instanceof SignatureFormField && o2 instanceof SignatureFormField) {
            SignatureFormField o1Field = (SignatureFormField) o1;
            SignatureFormField o2Field = (SignatureFormField) o2;
            o1PageNumber = o1Field.getAlignment();
            o2PageNumber = o2Field.getAlignment();
        }
        // Negative puts o1 first; pages 2 and 5 give -3.
        return o1PageNumber - o2PageNumber;
    }

}
