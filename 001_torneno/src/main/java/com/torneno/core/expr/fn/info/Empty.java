/*
 * Returns an empty list, typed by an optional numeric type id argument, or an empty list of null
 * when called with none.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Empty extends PublicFunction {
  public static final String FN_NAME = "empty";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 1);

    if (value.length == 0) {
      return Type.LIST_OF_NULL.valueOf(Type.NULL.emptyOf());
    } else {
      Value desiredType = Type.INTEGER.cast(value[0], context.getSession());
      Integer typeId = (Integer) desiredType.getValue();
      Type listType = Type.getType(typeId);
      // The element type is read before the list conversion. A scalar type id is then replaced by
      // its list type, so the empty value is wrapped as a list.
      Type typeOf = listType.typeOf();
      if (!listType.isListType()) {
        listType = listType.listOf();
      }
      return listType.valueOf(typeOf.emptyOf());
    }
  }

}
