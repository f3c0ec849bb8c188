package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;
import com.torneno.core.expr.portable.Type;

/**
 * Function that returns a boolean value for whether an integer
 * type id represents an Appian UI component type.
 */
public class IsComponentTypeAppianInternal extends UniformBooleanFromInteger {
  public static final String FN_NAME = "iscomponenttype_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Integer op(Integer item) {
    // A null type id yields false rather than failing.
    if (item == null) {
      return Constants.BOOLEAN_FALSE;
    }
    // Only isUI() on the resolved type decides the answer.
    Type type = Type.getType(item);
    if (type.isUI()) {
      return Constants.BOOLEAN_TRUE;
    } else {
      return Constants.BOOLEAN_FALSE;
    }
  }
}
