package app.form;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Source for {@link FormField}s which can be used to collect fields.
 */
public interface FormFieldSource {

  /**
   * Collects all fields, which match the <code>types</code> set, on all pages with
   * <code>values</code>.
   * 
   * @param types
   *          of fields to return
   * @param values
   *          of the fields
   * @return {@link List} of {@link FormField}s
   */
  public List collectFields(Set types, Map values);

  /**
   * Delete fields previously loaded by this source.
   */
  public void reset();
}
