/*
 * Implements a system function that takes exactly one argument and returns true when that
 * argument's type is a record proxy datatype. Only the type is examined, through
 * RecordProxyDatatypeUtils, never the value itself.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsRecordProxyType extends Function {

  public static final String FN_NAME = "isRecordProxyType";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    return Type.getBooleanValue(RecordProxyDatatypeUtils.isRecordProxyDatatype(value[0].getType()));
  }

}
