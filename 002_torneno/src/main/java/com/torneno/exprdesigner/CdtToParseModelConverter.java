package com.torneno.exprdesigner;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.data.parsemodel.BaseParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.expr.portable.Value;

/**
 * Reads parse models from their record values (ParseModel records, or dictionaries with the same
 * fields).
 */
public final class CdtToParseModelConverter {

  private static final CdtToParseModelConverter INSTANCE = new CdtToParseModelConverter();

  private CdtToParseModelConverter() {
  }

  public static CdtToParseModelConverter getInstance() {
    return INSTANCE;
  }

  /**
   * The parse model held by the value, with all its children read; null for no value.
   */
  public EagerParseModel create(Value<?> parseModelValue) {
    if (parseModelValue == null || Value.isNull(parseModelValue)) {
      return null;
    }
    return new EagerParseModel(new LazyParseModel(parseModelValue));
  }

  /**
   * Whether the parse model record is a call of a function: its subtypes (names or type ids, one
   * or a list) include the function subtype.
   */
  public static boolean isFunction(FieldAddressable parseModel) {
    if (parseModel == null || parseModel.getIndex(BaseParseModel.SUBTYPE) == FieldAddressable.NOT_FOUND_INDEX) {
      return false;
    }
    Value<?> field = parseModel.getValue(BaseParseModel.SUBTYPE);
    if (Value.isNull(field)) {
      return false;
    }
    Object storage = field.getRuntimeValue().getValue();
    Object[] items = storage instanceof Object[] ? (Object[]) storage : new Object[] {storage};
    for (Object item : items) {
      Object subtype = item instanceof Variant ? ((Variant) item).getRuntimeValue().getValue() : item;
      if (subtype instanceof Number) {
        if (ParseModelNodeSubtype.FUNCTION.equals(ParseModelNodeSubtype.fromTypeId(((Number) subtype).longValue()))) {
          return true;
        }
      } else if (subtype != null && ParseModelNodeSubtype.FUNCTION.equals(ParseModelNodeSubtype.fromName(subtype.toString()))) {
        return true;
      }
    }
    return false;
  }
}
