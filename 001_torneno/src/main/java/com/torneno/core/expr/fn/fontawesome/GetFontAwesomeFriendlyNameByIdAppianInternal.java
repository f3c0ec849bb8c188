/*
 * Looks up a FontAwesome icon by its id and returns the friendly name of its official name pair as
 * a string value.
 */
package com.torneno.core.expr.fn.fontawesome;

import com.torneno.common.fontawesome.FontAwesomeIconResource;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetFontAwesomeFriendlyNameByIdAppianInternal extends PublicFunction {

  public static final String FN_NAME = "getfontawesomefriendlynamebyid_appian_internal";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    // Only the first argument is used, cast to a string through the script context.
    String id =  Type.STRING.castStorage(value[0], context);

    FontAwesomeIconResource.FontAwesomeRawAndFriendlyName names = FontAwesomeIconResource.getOfficialFontAwesomeName(id);
    // Same lookup as the class-by-id function, but the friendly name is returned instead of the
    // raw name.
    return Type.STRING.valueOf(names.getFriendlyName());
  }
}
