package com.torneno.common.query;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Knows the fields a query can filter on: the name a filter's field stands for, the field's type,
 * and the value a filter compares with (evaluating its value expression where it has one).
 */
public interface FilterPropertyValidator {
  String validateFieldName(String field);

  Type validateFieldDefinitionForFilter(String field);

  TypedValue getValue(Filter filter);
}
