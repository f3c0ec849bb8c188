/*
 * Joins all arguments into one value with Concat, then passes that single value to ToHtmlUniform
 * and returns its result. Both helpers are static instances shared by every call, and both receive
 * a null EvalPath. analyze declares a string or list-of-strings result.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class ToHtml extends Function {
  private static final Concat concat = new Concat();
  private static final ToHtmlUniform toHtmlUniform = new ToHtmlUniform();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    Value vt = concat.eval(null, value, context);
    return toHtmlUniform.eval(null, new Value[] { vt }, context);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
