/*
 * Answers whether a type passed in as a value is numeric, using the same six-type rule as
 * IsNumber.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsNumericTypeFunctionAppianInternal extends PublicFunction {

  public static final String FN_NAME = "isNumericType_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN,FN_NAME);

  @Override
  public Value eval (EvalPath ep, Value[] params, AppianScriptContext ctx) throws ScriptException{
    nullCheck(params,1,1);
    // Unlike IsNumber, the argument's value is itself cast to a Type and tested; the argument's
    // own type is not what gets checked.
    Type type = (Type)params[0].getValue();

    return IsNumber.isNumber(type) ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE)
        :Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
}
