/*
 * Maps each record icon name to its content ID through the RecordIconAccessor singleton, with one
 * result per element when given a list; names outside the accessor's map yield Integer.MIN_VALUE
 * instead of failing.
 */
package com.torneno.core.expr.fn.systemicons;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.fn.systemicons.iconaccessor.RecordIconAccessor;
import com.torneno.core.expr.portable.Type;

public class GetSystemIconIdForRecordAppianInternal extends PublicUniformFunction<String, Integer> {

  public static final String FUNCTION_NAME = "getsystemiconidforrecord_appian_internal";

  public GetSystemIconIdForRecordAppianInternal() {
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.INTEGER, Type.LIST_OF_INTEGER);
  }

  @Override
  public Integer op(String name, AppianScriptContext context) {
    return RecordIconAccessor.getInstance().getContentId(name, context.getServiceContext());
  }
}
