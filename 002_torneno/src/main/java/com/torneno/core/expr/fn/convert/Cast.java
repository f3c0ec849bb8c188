/*
 * Casts a value to a type picked at run time by a numeric type id: eval resolves the id with
 * Type.getType and hands conversion to that type's cast, and analyze predicts the result structure
 * when the id is known before evaluation.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

public class Cast extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)

      throws ScriptException {
    // Exactly two arguments are required: the type id first, then the value to convert.
    check(value, 2, 2);
    int t = value[0].intValue();
    Type type = Type.getType(t);
    final Value source = value[1];
    return type.cast(source, context.getSession());
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body)
      throws ScriptException {
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }

    // A constant id that fails to be read or resolved gives an unknown structure instead of an
    // analysis error, and a non-constant id also ends as unknown.
    try {
      if (body[0].isValueOnly()) {
        final Value value = body[0].getValue();
        int t = value.intValue();
        Type type = Type.getType(t);
        return new StructureType(type);
      }
    } catch (Exception e) {
      return Structure.unknown();
    }
    return Structure.unknown();
  }
}
