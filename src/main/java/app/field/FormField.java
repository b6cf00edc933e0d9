/*
 * Holds the parsed state of one form field: its bounds on a page, its kind, its value and option
 * lists, its flags and its place in a parent and child tree. Most members are plain getters and
 * setters. Three methods contain logic. isOutOfBounds checks the bounds against the size of the
 * page that pageNumber picks from the shared pages list. setTypeFromCode turns a numeric code into
 * a FormFieldType. isFirstFlagSet lets the parent's flags win over the field's own. The
 * package-private setters can only be called from app.field, and the list getters hand out the
 * live lists.
 */
package app.field;

import android.graphics.RectF;
import android.util.SparseIntArray;

import app.signing.PageInfo;

import java.util.ArrayList;
import java.util.List;

public class FormField
{
    /**
     * Null for a top-level field; isFirstFlagSet and refreshAncestors follow this link upward.
     */
    private FormField      parent;
    private final List     children = new ArrayList();

    private final List widgets = new ArrayList();
    /**
     * Read by key through SparseIntArray.get, which yields 0 for a missing key; it must be set
     * before isFirstFlagSet is called.
     */
    private SparseIntArray flags;
    private int            fieldIndex;
    private int            order;

    private RectF          bounds;
    private String         name;
    private FormFieldType  type;
    private boolean        modified;

    /**
     * Shared PageInfo list indexed from page 1 at position 0; set once by the constructor.
     */
    private final List     pages;
    /**
     * pageNumber selects the PageInfo that isOutOfBounds measures against, while fieldPage is what
     * isOnPage compares; the two are set separately through setPageNumber and setFieldPage.
     */
    private int            pageNumber;
    private int            fieldPage;
    private double         scale;
    private int            fieldId;

    /**
     * Both lists keep insertion order and allow duplicates, including after the addAll helpers.
     */
    private final List displayValues = new ArrayList();
    private final List          exportValues   = new ArrayList();

    private String         tooltip;
    private boolean        required;
    /**
     * A single export value, kept apart from the exportValues list.
     */
    private String         exportValue;
    private String         value;
    private int            maxLength;
    private boolean        printable;
    private boolean        spellCheck;

    private boolean        forceRefresh;

    private boolean        multiline;
    private boolean        valueChanged;

    private boolean        checked;

    FormField(final List pages)
    {
        this.pages = pages;
    }

    /**
     * Takes a 1-based page index, so page 1 reads pages.get(0). It returns that page's height,
     * which isOutOfBounds uses as the horizontal limit in portrait. An index below 1 or past the
     * end of the list throws IndexOutOfBoundsException.
     */
    private double getPageLeft(final int index)
    {
        return ((PageInfo) pages.get(index - 1)).getHeight();
    }

    /**
     * Counterpart of getPageLeft that returns the page's width, the vertical limit in portrait.
     */
    private double getPageTop(final int index)
    {
        return ((PageInfo) pages.get(index - 1)).getWidth();
    }

    /**
     * With portrait true, the right edge (left + width) is checked against the page height and the
     * bottom edge against the page width; with false the two limits swap. Example: left 10 and
     * width 50 give a right edge of 60, so a limit of 55 reports true while 60 does not, because
     * the test is strictly greater. bounds must be set and pageNumber must be a valid page.
     */
    public boolean isOutOfBounds(boolean portrait)
    {
        final boolean outOfBounds;
        final double  pageLeft;
        final double  pageTop;

        if (portrait)
        {
            pageLeft = getPageLeft(pageNumber);
            pageTop = getPageTop(pageNumber);
        }
        else
        {
            pageLeft = getPageTop(pageNumber);
            pageTop = getPageLeft(pageNumber);
        }

        // Prüfen das Feld sich ausserhalb der Seite befindet
        final boolean outOfBoundsX = bounds.left + bounds.width() > pageLeft;
        // A field that starts left of or above the origin counts as out of bounds even if it still
        // overlaps the page.
        final boolean outOfBoundsRightX = bounds.left < 0;
        final boolean outOfBoundsY = bounds.top + bounds.height() > pageTop;
        final boolean outOfBoundsRightY = bounds.top < 0;

        if (outOfBoundsX || outOfBoundsRightX || outOfBoundsY || outOfBoundsRightY)
        {
            outOfBounds = true;
        }
        else
        {
            outOfBounds = false;
        }
        return outOfBounds;
    }

    void setExportValue(final String exportValue)
    {
        this.exportValue = exportValue;
    }

    public int getFieldPage()
    {
        return fieldPage;
    }

    /**
     * Code 3 maps to CHECKBOX and 4 to RADIO_BUTTON, the reverse of the enum's declaration order,
     * so codes must not be treated as ordinals. Any other code, including 0 and negatives, gives
     * PDF_FORM_TYPE_NONE.
     */
    void setTypeFromCode(final int typeCode)
    {
        switch(typeCode)
        {
        case 1:
            setType(FormFieldType.PDF_FORM_TYPE_TEXT);
            break;
        case 2:
            setType(FormFieldType.PDF_FORM_TYPE_PUSH_BUTTON);
            break;
        case 3:
            setType(FormFieldType.PDF_FORM_TYPE_CHECKBOX);
            break;
        case 4:
            setType(FormFieldType.PDF_FORM_TYPE_RADIO_BUTTON);
            break;
        case 5:
            setType(FormFieldType.PDF_FORM_TYPE_CHOICE);
            break;
        case 6:
            setType(FormFieldType.PDF_FORM_TYPE_SIGNATURE);
            break;
        case 7:
            setType(FormFieldType.PDF_FORM_TYPE_PARENT);
            break;
        default:
            setType(FormFieldType.PDF_FORM_TYPE_NONE);
            break;
        }
    }

    public RectF getBounds()
    {
        return bounds;
    }

    public void setPageNumber(final int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    public String getName()
    {
        return name;
    }

    void setOrder(final int order)
    {
        this.order = order;
    }

    /**
     * Returns the live list, so a caller's changes show up in this field.
     */
    public List getDisplayValues()
    {
        return displayValues;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    FormField getParent()
    {
        return parent;
    }

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    public int getOrder()
    {
        return order;
    }

    public SparseIntArray getFlags()
    {
        return flags;
    }

    public String getValue()
    {
        return value;
    }

    boolean isRequired()
    {
        return required;
    }

    /**
     * Reads key 1 from this field's flags and, when a parent exists, replaces that result with the
     * parent's key 1, so the child's own flag then has no effect. Both flag arrays must be
     * non-null, since this field's array is read even when a parent exists; an absent key reads as
     * 0 and yields false.
     */
    public boolean isFirstFlagSet()
    {
        boolean flagStatus;
        final SparseIntArray flag = getFlags();
        flagStatus = flag.get(1) == 1;

        final FormField parent = this.parent;
        if (parent != null)
        {
            flagStatus = parent.getFlags().get(1) == 1;
        }

        return flagStatus;
    }

    public boolean isMultiline()
    {
        return multiline;
    }

    public boolean isForceRefresh()
    {
        return forceRefresh;
    }

    public boolean isChecked()
    {
        return checked;
    }

    boolean isValueChanged()
    {
        return valueChanged;
    }

    public void refreshAncestors()
    {
        final FormField parent = this.parent;
        if (parent != null)
        {
            parent.refreshAncestors();
        }
    }

    public String getTooltip()
    {
        return tooltip;
    }

    void setTooltip(final String tooltip)
    {
        this.tooltip = tooltip;
    }

    public double getScale()
    {
        return scale;
    }

    void setFieldPage(final int pageNumber)
    {
        fieldPage = pageNumber;
    }

    void setFieldId(final int fieldId)
    {
        this.fieldId = fieldId;
    }

    public int getFieldId()
    {
        return fieldId;
    }

    public void setValueChanged(final boolean changed)
    {
        valueChanged = changed;
    }

    /**
     * Returns the live list, so a caller's changes show up in this field.
     */
    public List getExportValues()
    {
        return exportValues;
    }

    void setFieldIndex(final int fieldIndex)
    {
        this.fieldIndex = fieldIndex;
    }

    /**
     * Appends the other field's export values after this field's own; duplicates are kept.
     */
    void addAllExportValues(final FormField formField)
    {
        exportValues.addAll(formField.exportValues);
    }

    void setRequired(final boolean required)
    {
        this.required = required;
    }

    void setMaxLength(final int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public void setForceRefresh(final boolean forceRefresh)
    {
        this.forceRefresh = forceRefresh;
    }

    void setChecked(final boolean checked)
    {
        this.checked = checked;
    }

    void addDisplayValue(final String value)
    {
        displayValues.add(value);
    }

    public String getExportValue()
    {
        return exportValue;
    }

    public void addWidget(final FormField formField)
    {
        widgets.add(formField);
    }

    void setParent(final FormField parent)
    {
        this.parent = parent;
    }

    public void setSpellCheck(final boolean spellCheck)
    {
        this.spellCheck = spellCheck;
    }

    public void addChild(final FormField formField)
    {
        children.add(formField);
    }

    public void setPrintable(final boolean printable)
    {
        this.printable = printable;
    }

    public void setModified(final boolean modified)
    {
        this.modified = modified;
    }

    /**
     * Compares against fieldPage, not pageNumber.
     */
    boolean isOnPage(final int pageNumber)
    {
        return fieldPage == pageNumber;
    }

    void setBounds(final RectF bounds)
    {
        this.bounds = bounds;
    }

    void setType(final FormFieldType type)
    {
        this.type = type;
    }

    void setFlags(final SparseIntArray flags)
    {
        this.flags = flags;
    }

    void setScale(final double scale)
    {
        this.scale = scale;
    }

    /**
     * Appends the other field's display values after this field's own; duplicates are kept.
     */
    void addAllDisplayValues(final FormField formField)
    {
        displayValues.addAll(formField.displayValues);
    }

    public void addExportValue(final String value)
    {
        exportValues.add(value);
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setValue(final String value)
    {
        this.value = value;
    }

    public FormFieldType getType()
    {
        return type;
    }

    public void setMultiline(final boolean multiline)
    {
        this.multiline = multiline;
    }
}
