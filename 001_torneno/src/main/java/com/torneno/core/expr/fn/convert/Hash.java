package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the 64-bit structural hash of a value as hexadecimal text. Equal values of the same type
 * give the same hash, and every null gives the same hash.
 */
public class Hash extends PublicFunction {

  public static final String FN_NAME = "hash";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    return Type.STRING.valueOf(hash(value[0]));
  }

  static String hash(Value value) {
    return Value.isNull(value) ? Type.NULL.nullValue().get64BitHash() : value.get64BitHash();
  }
}
