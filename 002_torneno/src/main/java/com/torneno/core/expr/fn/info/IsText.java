/*
 * Classifies a type as text when it is the single or list form of STRING or CHARSTRING, and eval
 * wraps that answer as a boolean Value.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Returns true if a type is String or CharString, single or list, false otherwise. */
public class IsText 
  extends Function 
  implements Constants {

	@Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 1);
		return isText(value[0].getType()) ? 
        Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : 
        Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
	}

	/**
	 * Exact equality against the four types, so any other type, including ones built from strings,
	 * gives false. IsNonText negates this same test, so widening or narrowing it changes both
	 * functions.
	 */
	public static boolean isText(Type type) {
    if (Type.STRING.equals(type)) return true;
    if (Type.CHARSTRING.equals(type)) return true;
    if (Type.LIST_OF_STRING.equals(type)) return true;
    return Type.LIST_OF_CHARSTRING.equals(type);
	}
}
