/*
 * Implements tohtml: Concat joins all the arguments into one value, which ToHtmlUniform then
 * converts, so the result is always a single converted string.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Concatenates its arguments and converts the resulting text to HTML.
 */
public class ToHtml extends PublicFunction {
  public static final String FN_NAME = "tohtml";

  /**
   * Both helpers are static instances shared by every call and are evaluated with a null EvalPath,
   * so nothing of the caller's path reaches them.
   */
  private final static Concat concat = new Concat();
  private final static ToHtmlUniform toHtmlUniform = new ToHtmlUniform();
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    Value vt = concat.eval(null, value, context);

    return toHtmlUniform.eval(null, new Value[] { vt }, context);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Reports that the result is either a string or a list of strings.
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
  
  @Override public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
