package com.torneno.common.query;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Checks a filter of one operator category against the type of the field it filters.
 *
 * @throws com.torneno.suiteapi.common.exceptions.AppianRuntimeException when the filter is invalid
 */
public interface FilterValidator {
  FilterOperatorCategory getFilterOperatorCategory();

  void validate(Filter<TypedValue> filter, Type fieldType);
}
