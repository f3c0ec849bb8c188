/*
 * Evaluates fromhtml by concatenating every argument into one value with a Concat instance. It
 * then passes that single value to FromHtmlUniform, whose op converts the HTML body to plain text.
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
 * Concatenates the inputs and converts the body of the resulting HTML document to plain text.
 */
public class FromHtml extends PublicFunction {
  public static final String FN_NAME = "fromhtml";
  /**
   * Both helpers are static and shared by every FromHtml call, and they are evaluated with a null
   * EvalPath.
   */
  private static final Concat concat = new Concat();
  private static final FromHtmlUniform fromHtmlUniform = new FromHtmlUniform();

  @Override
  public Value eval(EvalPath evalPath,
                    Value[] value,
                    AppianScriptContext context) throws ScriptException {
    Value vt = concat.eval(null, value, context);
    return fromHtmlUniform.eval(null, new Value[]
        {
            vt
        },
        context);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Unlike EndsWith and Extract, which report SUPPORTED_EVERYWHERE, this function declares a
    // restricted set of evaluation environments.
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
