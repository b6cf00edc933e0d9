/*
 * Builds view widgets for the form fields a FormFieldCache reports per page, attaches each one to
 * its page view and indexes it in several maps: all widgets in a list, widgets by name, text
 * widgets by page key, buttons by name plus tooltip, and signature widgets by name. loadFieldInfos
 * and loadFieldValues apply incoming DTO lists to the widgets found by name, setting values and
 * read-only state. Each of these loads first clears changedPages and then records in it the page
 * keys it touched. Values reported through the listener callbacks are copied to the same-named
 * cache fields that already have a value, and a repaint happens only while ScaleController's lock
 * is set. Text widgets pass focus to the next text widget when an editor action fires, moving
 * across page keys and wrapping. release() tears all indexes down, after which the manager must
 * not be used.
 */
package form;

import android.content.Context;
import android.graphics.RectF;

import app.field.FormFieldCache;
import app.field.FormFieldType;
import app.layout.ScaleController;
import app.repaint.ChangeNotifier;
import app.repaint.Repainter;
import app.signing.FormFieldListener;
import app.signing.PageInfo;
import app.signing.PageList;
import app.util.SortKeyComparator;
import pdf.engine.PdfEngine;

import de.melrobex.signoapi.api.STEditableFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.main.ui.PageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class FormWidgetManager.<br>
 * <p>
 * A manager of all form fields views on the different pages.
 * </p>
 */
public class FormWidgetManager implements FormWidgetListener
{
    private static final Logger logger = Logger.getLogger("global");

    /**
     * Set to true only in registerSignatureField, when a signature widget without an image is
     * registered; nothing shown resets it.
     */
    private       boolean                     modified;
    private       Repainter                   repainter;
    /**
     * Every registered widget of any kind; setAllEnabled and release walk it.
     */
    private       ArrayList allFields;
    private             ChangeNotifier changeNotifier;
    /**
     * Text widgets only, keyed by page key (getAlignment) in ascending order. Each value is a
     * TreeSet, so its widgets are kept in natural order and must be comparable; focusNextField
     * walks this map.
     */
    private       NavigableMap fieldsByPage;
    private       List pageInfos;
    /**
     * Field name to a HashSet of the widgets sharing that name; widgets of every kind are indexed
     * here.
     */
    private       Map                         fieldsByName;
    /**
     * Signature widgets by field name, sorted by name; there is one widget per name, and a later
     * one replaces an earlier one.
     */
    private       Map namedFields;
    /**
     * Button widgets grouped under the key name + "-" + tooltip.
     */
    private       Map                         linkedFields;
    /**
     * Page keys whose widgets changed value or read-only state; cleared at the start of each
     * loadFieldInfos and loadFieldValues.
     */
    private final Set                         changedPages;
    /**
     * Page keys that hold signature widgets.
     */
    private final Set                         pageNumbers;
    private final PdfEngine pageController;
    private final FormFieldCache fieldSource;
    /**
     * Current recursion depth of focusNextField through focusIf, kept below the number of page
     * keys.
     */
    private       int                         focusDepth;

    /**
     * Instantiates a new form widget manager.
     * 
     * @param controller
     *            the controller
     * @param source
     *            the source
     * @param notifier
     *            the notifier
     * @param repainter
     *            the repainter
     */
    public FormWidgetManager(final PdfEngine controller, final FormFieldCache source, final ChangeNotifier notifier,
            final Repainter repainter)
    {
        changeNotifier = notifier;
        this.repainter = repainter;
        pageController = controller;
        fieldSource = source;

        fieldsByName = new HashMap();
        linkedFields = new HashMap();
        fieldsByPage = new TreeMap();
        allFields = new ArrayList();
        pageNumbers = new TreeSet();

        namedFields = new TreeMap();

        if (source != null)
        {
            // pageInfos stays null without a source, and the geometry helpers that every widget
            // creation calls then throw, so creating widgets needs a source.
            pageInfos = source.getContext();
        }

        changedPages = new TreeSet();
    }

    /**
     * Converts rect, already rotated by the caller, into page-view coordinates before building the
     * widget.
     */
    private FormField createWidget(final Context context, final app.field.FormField field, final RectF rect)
    {
        return createWidgetOfType(context, field, toPageRect(rect, field));
    }

    /**
     * Returns the PageInfo offsetX of a 1-based page index; getPageScale divides it by the page
     * width.
     */
    private double getPageWidth(final int index)
    {
        return ((PageInfo) pageInfos.get(index - 1)).getOffsetX();
    }

    /**
     * Returns the PageInfo offsetY, which toPageRect adds to the horizontal coordinates.
     */
    private double getPageHeight(final int index)
    {
        return ((PageInfo) pageInfos.get(index - 1)).getOffsetY();
    }

    /**
     * Ratio of offsetX to width for the page. Example: offsetX 600 and width 300 give 2.0. A width
     * of 0 gives Infinity or NaN, since this is double division.
     */
    private double getPageScale(final int pageNumber)
    {
        return getPageWidth(pageNumber) / getPageScaleX(pageNumber);
    }

    /**
     * For every cache field with the widget's name (see lookupFields), copies the widget's
     * isRequired() into the cache field's multiline flag, sets forceRefresh and sets the
     * ScaleController lock, which is what lets notifyRepaint actually repaint. The widget's
     * children are reset afterwards. With no matching cache fields the lock is not set here, and a
     * repaint happens only if it was already set.
     */
    private void propagateCheckedState(final FormField field)
    {
        final String fieldName = field.getFieldName();
        final Iterator involvedFieldsIterator = lookupFields(fieldName).iterator();

        app.field.FormField involvedField;

        while (involvedFieldsIterator.hasNext())
        {
            involvedField = (app.field.FormField) involvedFieldsIterator.next();

            involvedField.setMultiline(field.isRequired());

            involvedField.setForceRefresh(true);
            ScaleController.setLocked(true);
        }

        notifyRepaint();
        field.resetChildren();
    }

    /**
     * Pushes the widget's effective value to the same-named cache fields; a null widget is
     * ignored.
     */
    private void propagateTextValue(final FormField excludedField)
    {
        if (excludedField == null)
        {
            return;
        }
        final String fieldName = excludedField.getFieldName();
        final Iterator involvedFieldsIterator = lookupFields(fieldName).iterator();
        final String involvedValue = excludedField.getEffectiveValue();

        app.field.FormField involvedField;

        while (involvedFieldsIterator.hasNext())
        {
            involvedField = (app.field.FormField) involvedFieldsIterator.next();
            // Cache fields that have no value yet are left untouched, so propagation only
            // overwrites existing values.
            if (involvedField.getValue() == null)
            {
                continue;
            }

            // equal.
            if ((involvedValue == null) || (involvedValue.equals(involvedField.getValue())))
            {
                continue;
            }

            // value is different.

            involvedField.setValue(involvedValue);
            // Marking the field changed and setting the ScaleController lock makes the following
            // notifyRepaint repaint.
            involvedField.setValueChanged(true);
            ScaleController.setLocked(true);
        }

        // Runs even when nothing changed, and then repaints only if the lock was already set.
        notifyRepaint();
    }

    /**
     * Queries the engine's read-only check with the widget's page number. If the widget is not
     * required and that check is 1, the widget becomes read-only, its state is propagated and its
     * page key is marked changed. Otherwise the read-only state is set to the check's result only
     * when the page key was already marked during the current load.
     */
    private void updateSignatureField(final FormField formField)
    {
        final boolean personSignatureExists = isFlagged(formField.getPageNumber());
        if (!formField.isRequired() && personSignatureExists)
        {
            formField.setReadOnly(true);
            propagateCheckedState(formField);
            markPageChanged(Integer.valueOf(formField.getAlignment()));
        }
        else if (changedPages.contains(formField.getAlignment()))
        {
            formField.setReadOnly(personSignatureExists);
        }
    }

    /**
     * Releases every widget in the page index and then drops the map; fieldsByPage is null
     * afterwards. A widget held by several indexes receives release() once per index during
     * release().
     */
    private void clearPageFields()
    {
        if (fieldsByPage != null)
        {
            final Set treeMapEntrySet = fieldsByPage.entrySet();
            for (Entry entry : (Set<Entry>) treeMapEntrySet)
            {
                final Set formFieldSet = (Set) entry.getValue();
                if (formFieldSet != null)
                {
                    for (final FormField field : (Set<FormField>) formFieldSet)
                    {
                        if (field != null)
                        {
                            field.release();
                        }
                    }
                }
            }
            fieldsByPage.clear();
        }
        fieldsByPage = null;
    }

    /**
     * Releases every widget in allFields and sets the list to null.
     */
    private void clearAllFields()
    {
        if (allFields != null)
        {
            for (final FormField field : (ArrayList<FormField>) allFields)
            {
                if (field != null)
                {
                    field.release();
                }
            }
            allFields.clear();
        }
        allFields = null;
    }

    /**
     * Repaints only while ScaleController is locked; the lock is not cleared here.
     */
    private void notifyRepaint()
    {
        if (ScaleController.isLocked())
        {
            repainter.repaint();
        }
    }

    /**
     * Creates the field.
     * 
     * @param context
     *            the context
     * @param field
     *            the field
     * @return the form field
     */
    public FormField createField(final Context context, final app.field.FormField field)
    {
        // Unlike createPageWidget, uses the field's own bounds without rotating them through
        // PageList; the result is null for kinds that have no widget.
        return createWidgetOfType(context, field, toPageRect(field.getBounds(), field));
    }

    /**
     * Counts only the signature widgets in namedFields, not all widgets.
     */
    public int getFieldCount()
    {
        return namedFields.size();
    }

    public boolean hasNamedFields()
    {
        final Collection namedFieldsSet = namedFields.values();
        return !namedFieldsSet.isEmpty();
    }

    public boolean hasChangedPages()
    {
        return !changedPages.isEmpty();
    }

    /**
     * Checks if is modified.
     * 
     * @return true, if is modified
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Checks if is read only document.
     * 
     * @return true, if is read only document
     */
    public boolean isReadOnlyDocument()
    {
        // Returns whatever fieldSource.updateFields() returns; fieldSource must be non-null here.
        return fieldSource.updateFields();
    }

    /**
     * True only when getFormFieldReadOnly returns exactly 1.
     */
    private boolean isFlagged(final int pageNumber)
    {
        final int type = pageController.getFormFieldReadOnly(pageNumber);
        return type == 1;
    }

    /**
     * Finds refField's page set, copies it into a list and locates the entry with the matching
     * name. The candidate is the following entry or, for the last entry, the first widget of the
     * next page key from findNextField. A candidate whose isRequired() is false gets focus and
     * ends the search. Otherwise its name and page key become the new match target, so the loop
     * goes on past it on this page, and a candidate from another page recurses through focusIf.
     */
    private void focusNextField(final FormField refField)
    {
        {
            int fieldVertical = refField.getAlignment();
            String name = refField.getFieldName();

            boolean focusImmaterial = false;
            final Set fieldSet = (Set) fieldsByPage.get(fieldVertical);

            if (fieldSet == null)
            {
                return;
            }

            final List sortedFieldList = new ArrayList(fieldSet);

            TextFormField nextField;

            for (int i = 0; i < sortedFieldList.size(); i++)
            {
                if (matchesName((TextFormField) sortedFieldList.get(i), name))
                {
                    if (isLastIndex(sortedFieldList, i))
                    {
                        nextField = findNextField(fieldVertical);
                        focusImmaterial = true;
                    }
                    else
                    {
                        nextField = (TextFormField) sortedFieldList.get(i + 1);
                    }

                    if (nextField != null)
                    {
                        // Listeners are told of the change before focus moves or the search goes
                        // on.
                        changeNotifier.notifyChange();

                        if (!nextField.isRequired())
                        {
                            nextField.requestFocus();
                            break;
                        }
                        else
                        {
                            name = nextField.getFieldName();
                            fieldVertical = nextField.getAlignment();
                            focusIf(focusImmaterial, nextField);
                        }
                    }
                }
            }
        }
    }

    /**
     * Indexes a new widget under the manager's lock; null is ignored. Every widget goes into
     * allFields and the name index. Text widgets are also indexed by page key. Button widgets go
     * under name + "-" + tooltip, so name "opt" with tooltip "yes" gives "opt-yes". Signature
     * widgets go into pageNumbers and namedFields. Choice widgets get no further index.
     */
    private void registerField(final FormField field)
    {
        synchronized (this)
        {
            if (field == null)
            {
                return;
            }

            addToAllFields(field);
            indexByName(field);

            if (field instanceof TextFormField)
            {
                indexByPage(field);
            }
            else if (field instanceof ButtonFormField)
            {
                registerLinkedField(field.getFieldName() + "-" + field.getTooltip(), field);
            }
            else if (field instanceof SignatureFormField)
            {
                addPageNumber(Integer.valueOf(field.getAlignment()));
                registerSignatureField((SignatureFormField) field);
            }
        }
    }

    /**
     * The first widget of a name starts a new set. Each later widget is added, and then every
     * member, itself included, is handed the whole set through addChildren. A widget that stays
     * alone under its name never receives addChildren.
     */
    private void indexByName(final FormField field)
    {
        if (!fieldsByName.containsKey(field.getFieldName()))
        {
            final Set formFieldSet = new HashSet();
            formFieldSet.add(field);
            fieldsByName.put(field.getFieldName(), formFieldSet);
        }
        else
        {
            final Set formFieldSet = (Set) fieldsByName.get(field.getFieldName());
            if (formFieldSet != null)
            {
                formFieldSet.add(field);

                for (final FormField childField : (Set<FormField>) formFieldSet)
                {
                    childField.addChildren(formFieldSet);
                }
            }
        }
    }

    /**
     * Filters the signature widgets with matchesPage; the result is a new HashMap keyed by field
     * name, in no particular order.
     */
    public Map getNamedFieldsOnPage(final Integer pageAlignmentKey)
    {
        final Map returnFields = new HashMap();
        final Collection namedFieldsSet = namedFields.values();
        for (final Iterator i = namedFieldsSet.iterator(); i.hasNext(); )
        {
            final SignatureFormField signatureField = (SignatureFormField) i.next();
            if ((signatureField != null) && signatureField.matchesPage(pageAlignmentKey))
            {
                returnFields.put(signatureField.getFieldName(), signatureField);
            }
        }
        return returnFields;
    }

    public Set getPageNumbers()
    {
        return pageNumbers;
    }

    /**
     * Width of the page at a 1-based index; the divisor in getPageScale.
     */
    private double getPageScaleX(final int pageNumber)
    {
        return ((PageInfo) pageInfos.get(pageNumber - 1)).getWidth();
    }

    /**
     * For each DTO, finds the widgets by name (with the trailing-dot fallback of getFieldsByName)
     * and applies the DTO to each. Editable DTOs set read-only state, and signature DTOs re-check
     * the engine's read-only flag. Names without widgets and other DTO types are skipped.
     */
    private void applyFieldInfos(final List fieldInfos)
    {
        final Iterator iterator = fieldInfos.iterator();

        while (iterator.hasNext())
        {
            final STFormFieldInfoDTO fieldInfoDTO = (STFormFieldInfoDTO) iterator.next();

            final Set widgetSet = getFieldsByName(fieldInfoDTO.getName());

            if (widgetSet != null)
            {
                final Iterator namedWidgetIterator = widgetSet.iterator();

                while (namedWidgetIterator.hasNext())
                {
                    final FormField formField = (FormField) namedWidgetIterator.next();

                    if (fieldInfoDTO instanceof STEditableFieldInfoDTO)
                    {
                        final STEditableFieldInfoDTO infoDTO = (STEditableFieldInfoDTO) fieldInfoDTO;
                        applyReadOnly(infoDTO.isReadOnly(), formField);
                    }
                    else if (fieldInfoDTO instanceof STSignatureFieldInfoDTO)
                    {
                        updateSignatureField(formField);
                    }
                }
            }
        }
    }

    /**
     * Same pattern as indexByName but without sibling linking; the page's TreeSet keeps its
     * widgets sorted, which fixes the focus order in focusNextField.
     */
    private void indexByPage(final FormField field)
    {
        if (!fieldsByPage.containsKey(field.getAlignment()))
        {
            final Set formFieldSet = new TreeSet();
            formFieldSet.add(field);
            fieldsByPage.put(field.getAlignment(), formFieldSet);
        }
        else
        {
            final Set formFieldSet = (Set) fieldsByPage.get(field.getAlignment());
            if (formFieldSet != null)
            {
                formFieldSet.add(field);
            }
        }
    }

    public Set getChangedPages()
    {
        return changedPages;
    }

    /**
     * Scales the field's bounds by getPageScale and shifts only the horizontal edges by the page's
     * offsetY. Example: bounds (10, 20, 50, 40) with scale 2 and offset 100 give (120, 40, 200,
     * 80).
     */
    private RectF toPageRect(final RectF bounds, final app.field.FormField field)
    {
        final int page = field.getPageNumber();
        final double pageXOffset = getPageHeight(page);
        final double scale = getPageScale(page);
        return new RectF((float) (bounds.left * scale + pageXOffset), (float) (bounds.top * scale),
                (float) (pageXOffset + bounds.right * scale), (float) (bounds.bottom * scale));
    }

    /**
     * Clears changedPages first, so getChangedPages afterwards lists only the pages this call
     * touched.
     */
    public void loadFieldInfos(final List fieldInfoDTO)
    {
        clearChangedPages();
        applyFieldInfos(fieldInfoDTO);
    }

    /**
     * Registers a widget built outside createPageWidget. It must be a SignatureFormField, because
     * the last step casts it. It goes into allFields, the name index, pageNumbers and namedFields,
     * but unlike registerField it does not take the lock.
     */
    public void addField(final FormField field)
    {
        addToAllFields(field);
        indexByName(field);
        addPageNumber(Integer.valueOf(field.getAlignment()));
        registerSignatureField((SignatureFormField) field);
    }

    /**
     * A null name returns null at once, because the namedFields TreeMap would throw on a null key.
     */
    public SignatureFormField getNamedField(final String name)
    {
        SignatureFormField signatureField = null;
        if (name != null)
        {
            signatureField = (SignatureFormField) namedFields.get(name);
        }
        return signatureField;
    }

    /**
     * Sorts the signature widgets with SortKeyComparator and returns the first one without an
     * image; returns null when all have one or none exist.
     */
    public SignatureFormField findFirstIncomplete()
    {
        final Collection namedFieldsSet = namedFields.values();
        final List sortList = new ArrayList(namedFieldsSet);
        sortList.sort(new SortKeyComparator());

        for (final Iterator i = sortList.iterator(); i.hasNext(); )
        {
            final SignatureFormField signatureField = (SignatureFormField) i.next();

            if (!signatureField.hasImage())
            {
                return signatureField;
            }
        }
        return null;
    }

    /**
     * A null text changes nothing: no value, no propagation and no page mark. Otherwise the text
     * is truncated, set on the widget and pushed to the same-named cache fields, and the widget's
     * page key is marked changed.
     */
    private void setFieldValue(final String text, final FormField formField)
    {
        if (text != null)
        {
            formField.setValue(truncateToMaxLength(text, formField.getPageNumber()));
            propagateTextValue(formField);
            markPageChanged(Integer.valueOf(formField.getAlignment()));
        }
    }

    /**
     * Returns null for push buttons, parents and NONE, and for choice fields whose page number is
     * not positive, so callers check for null. Radio buttons and checkboxes share ButtonFormField.
     */
    private FormField createWidgetOfType(final Context context, final app.field.FormField field, final RectF bounds)
    {
        FormField view = null;
        final FormFieldType type = field.getType();
        final int pageNumber = field.getPageNumber();
        final double scale = getPageScale(pageNumber);
        switch (type)
        {
            case PDF_FORM_TYPE_RADIO_BUTTON:
            case PDF_FORM_TYPE_CHECKBOX:
                view = new ButtonFormField(context, field, bounds, type, this);
                break;
            case PDF_FORM_TYPE_TEXT:
                final TextFormField textField = new TextFormField(context, field, bounds, scale, this);
                view = textField;
                // Any editor action moves focus to the next text widget; returning true consumes
                // the action.
                textField.setOnEditorActionListener((v, actionId, event) ->
                {
                    focusNextField(textField);
                    return true;
                });
                break;
            case PDF_FORM_TYPE_CHOICE:
                if (pageNumber > 0)
                {
                    view = new ChoiceFormField(context, field, bounds, scale, this);
                }
                break;
            case PDF_FORM_TYPE_SIGNATURE:
                // Signature widgets are built from the cache field's data and, unlike the other
                // kinds, do not receive this manager.
                view = new SignatureFormField(context, field.getFieldPage(), bounds, field.getName(), pageNumber, field.getValue(),
                        field.getFieldIndex(), field.isChecked(), field.isMultiline());
                break;
            case PDF_FORM_TYPE_NONE:
            case PDF_FORM_TYPE_PUSH_BUTTON:
            case PDF_FORM_TYPE_PARENT:
            default:
                break;
        }

        return view;
    }

    /**
     * Releases each widget in the name index and sets the map to null.
     */
    private void clearNameMap()
    {
        if (fieldsByName != null)
        {
            final Set treeMapEntrySet = fieldsByName.entrySet();
            for (Entry entry : (Set<Entry>) treeMapEntrySet)
            {
                final Set formFieldSet = (Set) entry.getValue();
                if (formFieldSet != null)
                {
                    for (final FormField field : (Set<FormField>) formFieldSet)
                    {
                        if (field != null)
                        {
                            field.release();
                        }
                    }
                }
            }
            fieldsByName.clear();
        }
        fieldsByName = null;
    }

    /**
     * Releases each signature widget and sets namedFields to null.
     */
    private void clearNamedFields()
    {
        if (namedFields != null)
        {
            final Set treeMapEntrySet = namedFields.entrySet();
            for (Entry entry : (Set<Entry>) treeMapEntrySet)
            {
                final SignatureFormField field = (SignatureFormField) entry.getValue();
                if (field != null)
                {
                    field.release();
                }
            }
            namedFields.clear();
        }
        namedFields = null;
    }

    /**
     * Page keys are Integers in a TreeSet, so marking the same page twice keeps one entry.
     */
    private void markPageChanged(final Integer pageNumber)
    {
        changedPages.add(pageNumber);
    }

    /**
     * Every DTO must be an STEditableFieldInfoDTO, since each one is cast. The first widget the
     * name's set yields decides the handling. A button applies the DTO to that widget alone
     * through applyEditableField. Choice and text apply the value and read-only state to every
     * same-named widget. Other kinds are ignored.
     */
    private void applyFieldValues(final List fieldValuesDTO)
    {
        final Iterator iterator = fieldValuesDTO.iterator();

        while (iterator.hasNext())
        {
            final STFormFieldInfoDTO fieldValueDTO = (STFormFieldInfoDTO) iterator.next();
            final STEditableFieldInfoDTO editableFieldValueDTO = (STEditableFieldInfoDTO) fieldValueDTO;
            final Set widgetSet = getFieldsByName(fieldValueDTO.getName());

            if (widgetSet == null)
            {
                continue;
            }

            // Sets in fieldsByName are created with one element and only grow, so next() always
            // finds one.
            final FormField widget = (FormField) widgetSet.iterator().next();
            if (widget == null)
            {
                continue;
            }

            if (widget.isButton())
            {
                applyEditableField(editableFieldValueDTO, widget);
            }
            else if (widget.isChoice() || widget.isText())
            {
                final Iterator namedWidgetIterator = widgetSet.iterator();

                while (namedWidgetIterator.hasNext())
                {
                    final FormField choiceFormField = (FormField) namedWidgetIterator.next();

                    setValueAndReadOnly(editableFieldValueDTO.getValue(), editableFieldValueDTO.isReadOnly(),
                            choiceFormField);
                }
            }
        }
    }

    /**
     * Each of the three listener callbacks does the same thing: copy the widget's effective value
     * to the same-named cache fields.
     */
    @Override public void onFieldChanged(final FormField field)
    {
        propagateTextValue(field);
    }

    private void addToAllFields(final FormField field)
    {
        allFields.add(field);
    }

    private void clearLinkedFields()
    {
        if (linkedFields != null)
        {
            final Set treeMapEntrySet = linkedFields.entrySet();
            for (Entry entry : (Set<Entry>) treeMapEntrySet)
            {
                final Set formFieldSet = (Set) entry.getValue();
                if (formFieldSet != null)
                {
                    for (final FormField field : (Set<FormField>) formFieldSet)
                    {
                        if (field != null)
                        {
                            field.release();
                        }
                    }
                }
            }
            linkedFields.clear();
        }
        linkedFields = null;
    }

    /**
     * Tries to cleanup FormWidgetManager.
     */
    public void release()
    {
        // Drops the notifier and repainter, then releases and nulls every index. After this,
        // setAllEnabled, registerField and the lookups would dereference null maps. changedPages
        // and pageNumbers are left as they are.
        changeNotifier = null;
        repainter = null;
        clearAllFields();
        clearNameMap();
        clearPageFields();
        clearLinkedFields();
        clearNamedFields();
    }

    /**
     * Looks up cache fields for rawName, which must be non-null; no match gives an immutable empty
     * set. For a name ending in "." the fields under the name without the dot are added too, so
     * "amount." also takes "amount". That second lookup runs only when the exact one found
     * something, and addAll writes into the set the cache returned.
     */
    private Set lookupFields(final String rawName)
    {
        Set involvedFields = fieldSource.getFieldsByName(rawName);
        if (involvedFields == null)
        {
            return Collections.emptySet();
        }

        if (rawName.endsWith("."))
        {
            final String cleanedString = rawName.substring(0, rawName.length() - 1);
            final Set cleanedResults = fieldSource.getFieldsByName(cleanedString);

            if (cleanedResults != null)
            {
                involvedFields.addAll(cleanedResults);
            }
        }
        return involvedFields;
    }

    /**
     * Tries the exact name, then the name with "." appended, so "amount" then "amount."; returns
     * null when neither exists.
     */
    private Set getFieldsByName(final String rawName)
    {
        Set elements = (Set) fieldsByName.get(rawName);

        if (elements == null)
        {
            final String rawWithDot = rawName + ".";
            elements = (Set) fieldsByName.get(rawWithDot);
        }

        return elements;
    }

    @Override public void onFieldCommitted(final FormField field)
    {
        propagateTextValue(field);
    }

    /**
     * Clears changedPages first, so afterwards it lists only the pages this call touched.
     */
    public void loadFieldValues(final List fieldValuesDTO)
    {
        clearChangedPages();
        applyFieldValues(fieldValuesDTO);
    }

    private void clearChangedPages()
    {
        changedPages.clear();
    }

    /**
     * Loads form field widgets for the given page.
     * 
     * @param context
     *            the context
     * @param pageNumber
     *            the page number
     * @param contextRoot
     *            the page views by page number
     * @param pageList
     *            the page list
     * @param formFieldListener
     *            the form field listener
     * @param stopped
     *            stops the loading when set
     */
    public void createPageWidgets(final Context context, final int pageNumber, final Map contextRoot,
            final PageList pageList, final FormFieldListener formFieldListener, final AtomicBoolean stopped)
    {
        // Without a source nothing is created.
        if (fieldSource == null)
        {
            return;
        }
        final List pageFields = fieldSource.getFieldsOnPage(pageNumber);

        if (pageFields != null)
        {
            for (int i = 0; i < pageFields.size(); i++)
            {
                // The stop flag is checked before each field, so cancelling takes effect between
                // fields; widgets created before that stay registered.
                if (stopped.get())
                {
                    logger.log(Level.FINE, "Background task for creating form field widgets on page {0} was stopped.",
                            pageNumber);
                    return;
                }
                createPageWidget(context, i, pageNumber, contextRoot, pageList, formFieldListener);
            }
        }
    }

    /**
     * Adds the named field.
     * 
     * @param name
     *            the name
     * @return the int
     */
    public int addNamedField(final String name)
    {
        // Creates a signature widget with an empty rectangle and registers it. Returns -113 when
        // the widget has no name or the engine already has a signature field with that title, and
        // 0 otherwise. The null check must come before addField, which puts the name into the
        // namedFields TreeMap, and that map rejects null keys.
        final RectF rect = new RectF(0, 0, 0, 0);
        final SignatureFormField field = new SignatureFormField(rect, name, 1, true);
        if (field.getFieldName() == null)
        {
            return -113;
        }
        if (pageController.hasSignatureFieldTitled(field.getFieldName()))
        {
            return -113;
        }
        addField(field);
        return 0;
    }

    /**
     * Setzt das ViewEnabled Flag aller FormFields
     * 
     * @param enabled
     *            Ja/Nein
     */
    public void setAllEnabled(final boolean enabled)
    {
        // allFields is null after release, so this must not run then.
        for (final FormField field : (ArrayList<FormField>) allFields)
        {
            field.setViewEnabled(enabled);
        }
    }

    /**
     * Like indexByName, but groups buttons under the combined key and adds the whole set to each
     * member's getGroup(). A button that stays alone under its key gets nothing added, which sends
     * it to applyEditableField's empty-group branch.
     */
    private void registerLinkedField(final String fieldName, final FormField field)
    {
        if (!linkedFields.containsKey(fieldName))
        {
            final Set formFieldSet = new HashSet();
            formFieldSet.add(field);
            linkedFields.put(fieldName, formFieldSet);
        }
        else
        {
            final Set formFieldSet = (Set) linkedFields.get(fieldName);
            if (formFieldSet != null)
            {
                formFieldSet.add(field);

                for (final FormField childField : (Set<FormField>) formFieldSet)
                {
                    ((ButtonFormField) childField).getGroup().addAll(formFieldSet);
                }
            }
        }
    }

    /**
     * Builds and registers the widget for the field at fieldIndex on pageNumber. The engine page
     * is selected, then the bounds are rotated by pageList, copied into a new RectF and converted
     * by createWidget. The widget is registered only when contextRoot holds a page view under its
     * page key; otherwise it is dropped.
     */
    private void createPageWidget(final Context context, final int fieldIndex, final int pageNumber,
            final Map contextRoot, final PageList pageList, final FormFieldListener formFieldListener)
    {
        if (fieldSource == null)
        {
            return;
        }

        if (pageController == null)
        {
            return;
        }

        final app.field.FormField formField = fieldSource.getFieldAt(fieldIndex, pageNumber);

        if (formField == null)
        {
            return;
        }

        final RectF bounds = formField.getBounds();
        pageController.selectPage(pageNumber);
        final RectF rect = pageList.rotateRect(bounds, pageNumber);

        RectF rotatedRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        FormField widget = createWidget(context, formField, rotatedRect);
        if (widget != null)
        {
            // compareOrder is called with the listener for signature widgets only.
            if (widget instanceof SignatureFormField)
            {
                final SignatureFormField signatureWidget = (SignatureFormField) widget;
                signatureWidget.compareOrder(formFieldListener);
            }
            final PageView parent = (PageView) contextRoot.get(Integer.valueOf(widget.getAlignment()));

            if (parent != null)
            {
                // The widget joins its page view before it is indexed.
                parent.addElement(widget);
                registerField(widget);
            }
        }
    }

    private void addPageNumber(final Integer pageNumber)
    {
        pageNumbers.add(pageNumber);
    }

    /**
     * A signature widget without an image marks the manager modified, and a second widget with the
     * same name replaces the first in namedFields.
     */
    private void registerSignatureField(final SignatureFormField field)
    {
        if (!field.hasImage())
        {
            modified = true;
        }
        namedFields.put(field.getFieldName(), field);
    }

    /**
     * Independent buttons, and buttons with a non-empty group, take the value and read-only state
     * directly. A button with an empty group sets the value only on its same-named children whose
     * tooltip equals it: value "yes" with children tooltipped "yes" and "no" sets only the first.
     * Read-only state is then applied to the button itself.
     */
    private void applyEditableField(final STEditableFieldInfoDTO fieldValueDTO, final FormField rawFormField)
    {
        final String value = fieldValueDTO.getValue();
        final boolean readOnly = fieldValueDTO.isReadOnly();

        final ButtonFormField namedField = (ButtonFormField) rawFormField;
        final boolean fieldGroupEmpty = namedField.getGroup().isEmpty();

        if (namedField.isIndependent())
        {
            setValueAndReadOnly(value, readOnly, rawFormField);
        }
        else if (fieldGroupEmpty)
        {
            final Iterator groupIterator = rawFormField.getChildren().iterator();

            while (groupIterator.hasNext())
            {
                final FormField formField = (FormField) groupIterator.next();

                if (formField.getTooltip() != null && formField.getTooltip().equals(value))
                {
                    setFieldValue(value, formField);
                }
            }

            applyReadOnly(readOnly, rawFormField);
        }
        else
        {
            setValueAndReadOnly(value, readOnly, rawFormField);
        }
    }

    /**
     * The value comes first, so setFieldValue propagates and marks the page before read-only state
     * is applied.
     */
    private void setValueAndReadOnly(final String value, final boolean readOnly, final FormField formField)
    {
        setFieldValue(value, formField);
        applyReadOnly(readOnly, formField);
    }

    /**
     * Acts only when readOnly differs from isRequired(). readOnly true with isRequired() false
     * makes the widget read-only and marks its page. readOnly false with isRequired() true clears
     * read-only without marking the page. Both branches propagate through propagateCheckedState,
     * and equal values change nothing.
     */
    private void applyReadOnly(final boolean readOnly, final FormField formField)
    {
        if (readOnly && !formField.isRequired())
        {
            formField.setReadOnly(true);
            propagateCheckedState(formField);
            markPageChanged(Integer.valueOf(formField.getAlignment()));
        }
        else if (formField.isRequired() && !readOnly)
        {
            formField.setReadOnly(false);

            propagateCheckedState(formField);
        }
    }

    /**
     * Truncates only when getFormFieldType returns 1 or 7, using getFormFieldMaxLen as the limit; a
     * limit of 0 means no limit. Example: limit 5 turns "abcdefg" into "abcde". Length counts
     * UTF-16 chars.
     */
    private String truncateToMaxLength(final String value, final int pageNumber)
    {
        String truncatedValue = value;
        // The engine is queried with the widget's page number; value must be non-null, which
        // setFieldValue ensures.
        final int type = pageController.getFormFieldType(pageNumber);
        if ((type == 1) || (type == 7))
        {
            final int maxLength = pageController.getFormFieldMaxLen(pageNumber);
            if ((maxLength != 0) && (truncatedValue.length() > maxLength))
            {
                truncatedValue = truncatedValue.substring(0, maxLength);
            }
        }
        return truncatedValue;
    }

    /**
     * True at the last index or past it; for a list of size 3, index 2 and above.
     */
    private boolean isLastIndex(final List list, final int index)
    {
        return (index + 1) >= list.size();
    }

    /**
     * A null widget never matches, and a widget with a null name throws.
     */
    private boolean matchesName(final TextFormField formField, final String name)
    {
        return (formField != null) && formField.getFieldName().equals(name);
    }

    /**
     * Recurses only when the candidate came from another page and the depth is below the number of
     * page keys. This keeps a run of widgets whose isRequired() is true from looping forever
     * around the wrap. The finally block restores the depth even if focusing throws.
     */
    private void focusIf(final boolean isLastInPage, final TextFormField formField)
    {
        boolean focusImmaterial;
        focusImmaterial = isLastInPage;
        if (focusImmaterial && focusDepth < fieldsByPage.size())
        {
            focusDepth++;
            try
            {
                focusNextField(formField);
            }
            finally
            {
                focusDepth--;
            }
        }
    }

    /**
     * With keys 1, 3 and 4, key 3 leads to 4 and key 4 wraps to 1. Returns the first widget of
     * that page in TreeSet order. The map must be non-empty, since lastKey throws otherwise.
     */
    private TextFormField findNextField(final int verticalAlignment)
    {
        final int nextVerticalAlignment;
        // wraps around to the first page after the last one
        if (verticalAlignment == ((Integer) fieldsByPage.lastKey()).intValue())
        {
            nextVerticalAlignment = ((Integer) fieldsByPage.firstKey()).intValue();
        }
        else
        {
            nextVerticalAlignment = ((Integer) fieldsByPage.higherKey(Integer.valueOf(verticalAlignment))).intValue();
        }

        final Set nextFieldSet = (Set) fieldsByPage.get(nextVerticalAlignment);

        if (nextFieldSet == null)
        {
            return null;
        }

        return (TextFormField) nextFieldSet.iterator().next();
    }

    @Override public void onFieldUpdated(final FormField field)
    {
        propagateTextValue(field);
    }
}
