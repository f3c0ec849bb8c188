/*
 * Maps a FontAwesome class name to its icon id and returns the id as a string value.
 */
package com.torneno.core.expr.fn.fontawesome;

import com.torneno.common.fontawesome.FontAwesomeIconResource;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class GetFontAwesomeIdByClassAppianInternal extends PublicFunction {
  public static final String FN_NAME = "getfontawesomeidbyclass_appian_internal";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    // Only the first argument is read and cast to a string.
    String className =  Type.STRING.castStorage(value[0], context);
    // The class name is used directly as a key into the resource's name-to-info map.
    FontAwesomeIconResource.FontAwesomeIconInfoContainer info = FontAwesomeIconResource.getNameToInfoMap().get(className);
    // An unknown class name raises an AppianRuntimeException carrying the invalid-class error
    // code, rather than producing a null result.
    if (info == null) {
      throw new AppianRuntimeException(ErrorCode.FONT_AWESOME_INVALID_CLASS);
    }

    return Type.STRING.valueOf(info.getIconId());
  }
}
