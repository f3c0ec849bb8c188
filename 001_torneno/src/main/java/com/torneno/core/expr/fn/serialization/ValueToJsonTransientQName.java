/*
 * Serializes one argument to JSON text like ValueToJson, but through a JsonContext whose type JSON
 * setting is overridden to ID_QNAME_TRANSIENT; a null argument gives an empty string.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.TypeJsonEnum;

public class ValueToJsonTransientQName extends Function {
  public static final String FN_NAME = "valueToJsonTransientQName";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Null fields and null array elements are kept; the only setting beyond ValueToJson's is the
   * TypeJsonEnum override.
   */
  private static final JsonContextBuilder jsonContextBuilder = new JsonContextBuilder()
          .setSkipNullField(false)
          .setSkipNullArrayElements(false)
          .setTypeJsonEnumOverride(TypeJsonEnum.ID_QNAME_TRANSIENT);

  private static final JsonContext jsonContext = new JsonContext(jsonContextBuilder);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) throws ScriptException {
    check(value, 1, 1);
    // Null input short-circuits to an empty string before any Variant is built.
    if (Value.isNull(value[0])) {
      return Type.STRING.valueOf("");
    }
    return Type.STRING.valueOf(Type.VARIANT.valueOf(new Variant(value[0])).toJson(jsonContext));
  }
}
