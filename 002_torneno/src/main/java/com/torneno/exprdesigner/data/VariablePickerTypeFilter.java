package com.torneno.exprdesigner.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.AppianTypeLong;

/**
 * Decides which variables (and fields of record variables) a variable picker offers: either the
 * variables of one type (any type when that type is Any Type), or every variable of a primitive,
 * non-record type.
 */
public final class VariablePickerTypeFilter {

  private final Long typeId;

  private VariablePickerTypeFilter(Long typeId) {
    this.typeId = typeId;
  }

  /**
   * A filter that accepts values of primitive (non-record) types and lists of them.
   */
  public static VariablePickerTypeFilter createPrimitiveFilter() {
    return new VariablePickerTypeFilter(null);
  }

  /**
   * A filter that accepts values of the given type; Any Type accepts everything.
   */
  public static VariablePickerTypeFilter create(Long typeId) {
    return new VariablePickerTypeFilter(typeId);
  }

  public boolean isPrimitiveFilter() {
    return typeId == null;
  }

  /**
   * @return true when a value of the given type can be picked
   */
  public boolean accepts(Type type) {
    if (type == null) {
      return false;
    }
    if (isPrimitiveFilter()) {
      Type itemType = type.isListType() ? type.typeOf() : type;
      return itemType != null && !itemType.isRecordType();
    }
    return AppianTypeLong.VARIANT.equals(typeId) || typeId.equals(type.getTypeId());
  }

  /**
   * @return true when a field of a value of the given type might be picked, so the picker should
   *         let the user look inside it
   */
  public boolean canLookInside(Type type) {
    if (type == null) {
      return false;
    }
    Type itemType = type.isListType() ? type.typeOf() : type;
    return itemType != null && itemType.isRecordType();
  }
}
