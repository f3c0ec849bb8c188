/*
 * Maps each icon indicator name to its content ID by delegating to the shared
 * IconIndicatorAccessor singleton, with one result per element when given a list. Names that the
 * accessor does not know come back as Integer.MIN_VALUE rather than as an error.
 */
package com.torneno.core.expr.fn.systemicons;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.fn.systemicons.iconaccessor.IconIndicatorAccessor;
import com.torneno.core.expr.portable.Type;

public class GetIconIndicatorIdAppianInternal extends PublicUniformFunction<String, Integer> implements Constants {

  public static final String FUNCTION_NAME = "geticonindicatorid_appian_internal";

  public GetIconIndicatorIdAppianInternal() {
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.INTEGER, Type.LIST_OF_INTEGER);
  }

  @Override
  public Integer op(String name, AppianScriptContext context) {
    return IconIndicatorAccessor.getInstance().getContentId(name, context.getServiceContext());
  }
}
