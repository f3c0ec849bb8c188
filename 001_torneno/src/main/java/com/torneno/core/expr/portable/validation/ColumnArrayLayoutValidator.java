/*
 * Rejects column array layout records whose columns value is null, or contains a null element, by
 * throwing an ExpressionRuntimeException with a matching error code. Otherwise the record is
 * returned unchanged.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class ColumnArrayLayoutValidator extends Validator {
  private static Set<String> COMPONENT_NAMES;
  static {
    COMPONENT_NAMES = Collections.singleton("ColumnArrayLayout");
  }
  public ColumnArrayLayoutValidator() {
  }


  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    // The columns field is found by its index in the record and then read by that index.
    int columnsIndex = record.getIndex("columns");
    Value columnsValue = record.getValueAtIndex(columnsIndex);
    if (columnsValue.isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_COLUMN_ARRAY_LAYOUT_COLUMNS_NULL);
    } else {
      // An empty array passes, and a non-null Value whose inner array is null also passes without
      // error.
      Object[] columns = (Object[]) columnsValue.getValue();
      if (columns != null) {
          for (Object object : columns) {
            if (object == null) {
              throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_COLUMN_ARRAY_LAYOUT_COLUMNS_CONTAINING_NULL);
            }
          }
      }
    }

    return record;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

}
