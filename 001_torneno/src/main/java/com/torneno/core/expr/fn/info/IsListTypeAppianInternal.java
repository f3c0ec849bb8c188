package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;
import com.torneno.core.expr.portable.Type;

/**
 * Function that returns a boolean value for whether an integer
 * type id represents an Appian list type.
 */
public class IsListTypeAppianInternal extends UniformBooleanFromInteger {
  public static final String FN_NAME = "islisttype_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Integer op(Integer item) {
    // A null type id yields false rather than failing; otherwise only isListType() of the resolved
    // type decides.
    if (item == null) {
      return Constants.BOOLEAN_FALSE;
    }
    Type type = Type.getType(item);
    if (type.isListType()) {
      return Constants.BOOLEAN_TRUE;
    } else {
      return Constants.BOOLEAN_FALSE;
    }
  }
}
