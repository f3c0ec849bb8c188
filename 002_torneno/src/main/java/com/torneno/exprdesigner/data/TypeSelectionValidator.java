package com.torneno.exprdesigner.data;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.PortableDatatype;

/**
 * Checks that a field path (such as {@code address.city}) can be selected within a type: each
 * field must be a field of the type reached so far. A list type is looked into through the type
 * of its items.
 */
public class TypeSelectionValidator {

  private final PortableDatatype datatype;

  public TypeSelectionValidator(PortableDatatype datatype) {
    this.datatype = datatype;
  }

  /**
   * @param fieldPath the field names, outermost first; an empty path selects the whole value
   * @return true when every field of the path exists
   */
  public boolean isValidSelection(String[] fieldPath) {
    PortableDatatype current = datatype;
    for (String field : fieldPath) {
      if (current == null) {
        return false;
      }
      current = itemDatatype(current);
      PropertyDescriptor property = current.getInstanceProperty(field);
      if (property == null) {
        return false;
      }
      current = property.getType().getDatatype();
    }
    return true;
  }

  private static PortableDatatype itemDatatype(PortableDatatype datatype) {
    if (datatype.isListType() && datatype.getTypeof() != null) {
      return Type.getType(datatype.getTypeof()).getDatatype();
    }
    return datatype;
  }
}
