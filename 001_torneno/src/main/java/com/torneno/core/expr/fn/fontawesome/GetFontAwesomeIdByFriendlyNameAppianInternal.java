/*
 * Converts the first argument to a string and returns the icon id that FontAwesomeIconResource
 * associates with that friendly name.
 */
package com.torneno.core.expr.fn.fontawesome;

import com.torneno.common.fontawesome.FontAwesomeIconResource;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Maps a FontAwesome friendly name to its icon id.
 */
public class GetFontAwesomeIdByFriendlyNameAppianInternal extends PublicFunction {

  public static final String FN_NAME = "getfontawesomeidbyfriendlyname_appian_internal";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    String friendlyName =  Type.STRING.castStorage(value[0], context);

    // A null argument short-circuits to the null type's null value, so the resource lookup never
    // receives it.
    if(value[0].isNull()){
      return Type.NULL.nullValue();
    }

    return Type.STRING.valueOf(FontAwesomeIconResource.getIconIdFromIconName(friendlyName));
  }
}
