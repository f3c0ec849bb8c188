/*
 * Maps an integer type id to a boolean: a null id gives false; otherwise Type.getType resolves the
 * id, and the result is that type's isListType answer.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;
import com.torneno.core.expr.portable.Type;

public class IsListTypeAppianInternal extends UniformBooleanFromInteger {
  public static final String FN_NAME = "islisttype_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  @Override
  public Integer op(Integer param) {
    if (param == null) return BOOLEAN_FALSE;
    Type type = Type.getType(param);
    return type.isListType() ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
