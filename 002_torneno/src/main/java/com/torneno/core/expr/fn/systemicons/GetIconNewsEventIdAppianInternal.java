/*
 * Looks up the content ID of a news event icon from a required name and an optional color. Both
 * are converted to strings and passed to the NewsEventIconAccessor singleton, and its Integer
 * result is wrapped as an INTEGER value.
 */
package com.torneno.core.expr.fn.systemicons;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.systemicons.iconaccessor.NewsEventIconAccessor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.NewsEventIconColor;
import com.google.common.base.Preconditions;

public class GetIconNewsEventIdAppianInternal extends PublicFunction {

  public static final String FUNCTION_NAME = "geticonnewseventid_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 2);
    Preconditions.checkArgument(!Value.isNull(value[0]), "Icon name cannot be null.");
    String iconName = Type.STRING.castStorage(value[0], context);
    String iconColor;
    // A missing or null second argument falls back to BLUE, so a call with only a name resolves
    // the same key as passing BLUE's string form explicitly.
    if (value.length == 1 || Value.isNull(value[1])) {
      iconColor = NewsEventIconColor.BLUE.toString();
    } else {
      iconColor = Type.STRING.castStorage(value[1], context);
    }
    return Type.INTEGER.valueOf(NewsEventIconAccessor.getInstance().getContentId(iconName, iconColor, context.getServiceContext()));
  }

}
