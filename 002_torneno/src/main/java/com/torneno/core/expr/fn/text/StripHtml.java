package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Concatenates all the arguments into one value, then strips HTML from that single value.
 */
public class StripHtml extends PublicFunction {
  private static final Concat concat = new Concat(); 
  private static final StripHtmlUniform stripHtmlUniform = new StripHtmlUniform(); 
 
  @Override
  public Value eval (EvalPath evalPath, final Value[] value, AppianScriptContext context) throws ScriptException {
    // Joining first means StripHtmlUniform always receives exactly one argument.
    Value vt = concat.eval(null, value, context); 
    return stripHtmlUniform.eval(null, new Value[] {vt}, context);  
  }
 
}
