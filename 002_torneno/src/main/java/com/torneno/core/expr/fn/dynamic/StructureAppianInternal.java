/*
 * Parses a string expression without evaluating it and returns its syntactic structure as a JSON
 * string. It takes one argument, and checked exceptions are wrapped as UncheckedScriptException.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.StructureAnalyzer;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.Unsupported;

/**
 * Returns syntactic structure of the expression, ignoring the result
 */
public class StructureAppianInternal extends Function implements Unsupported {

  public static final String FN_NAME = "structure_appian_internal";

  /**
   * One analyzer instance is shared by all calls.
   */
  private static final StructureAnalyzer structureAnalyzer = new StructureAnalyzer();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    checkArguments(value);
    try {
      return doEval(evalPath, value, context);
    } catch (RuntimeException e) {
      throw e; // Not much we can do by wrapping runtime exceptions
    } catch (Exception e) {
      throw new UncheckedScriptException(e);
    }
  }

  private Value doEval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws Exception {
    // The argument is dereferenced before the cast to string, then parsed only, so nothing in it
    // is evaluated.
    String expression = Type.STRING.castStorage(value[0].dereference(), context);
    String structureAsJson = structureAnalyzer.structureAsJson(ParseFactory.create(expression));
    return Type.STRING.valueOf(structureAsJson);
  }

  @Override
  public final boolean hideFromTrace() {
    return true;
  }

  protected void checkArguments(Value[] value) {
    check(value, 1);
  }
}
