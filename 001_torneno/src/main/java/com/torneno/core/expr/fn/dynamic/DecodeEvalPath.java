/*
 * Converts eval path segment codes back into strings through the context. A null argument gives a
 * null string. A list gives a string list with one entry per code, in the same order. Any other
 * value is read as a single integer code.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

public class DecodeEvalPath extends Function {

  public static final String FN_NAME = "decodeEvalPath";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    if (Value.isNull(value[0])) {
      return Type.STRING.nullValue();
    } else if (value[0].getType().isListType()) {
      // The list is first cast to integer storage, so that every element can be passed to the
      // context's decoder.
      Integer[] values = Type.LIST_OF_INTEGER.castStorage(value[0], context.getSession());
      return Type.LIST_OF_STRING.valueOf(
          Arrays.stream(values).map(context::decodeEvalPathSegmentCode).toArray(String[]::new));
    } else {
      // A non-list value is taken as one code through intValue.
      return Type.STRING.valueOf(context.decodeEvalPathSegmentCode(value[0].intValue()));
    }
  }
}
