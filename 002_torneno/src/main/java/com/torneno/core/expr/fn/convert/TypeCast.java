/*
 * Converts a value to a type named at runtime: the first argument is read as a type, and the
 * second is cast to it. During static analysis a constant first argument lets the result be
 * reported as that type, and anything else is reported as unknown.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class TypeCast extends Function implements Constants {
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
    Value fromValue = value[1];
    Type toType;
    try {
      // Both casts wrap an InvalidTypeException in a FunctionException whose message shows the
      // offending type or value.
      toType = Type.TYPE.castStorage(value[0], context.getSession());
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type " + value[0] + " for typecast " + fromValue, ite);
    }
    try {
      return toType.cast(fromValue, context.getSession());
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type for typecast to " + toType + " from " + fromValue, ite);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Literal analysis takes priority; the type-only result below is used only when it gives
    // nothing.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }
    try {
      // The type is only known ahead of time when the first argument is a constant; any failure
      // while resolving it falls back to unknown.
      if (body[0].isValueOnly()) {
        Value value = body[0].getValue();
        Type toType = Type.TYPE.castStorage(value, bindings.getSession());
        return new StructureType(toType);
      }
    } catch (Exception e) {
      // Ignore
    }
    return Structure.unknown();
  }

}
