package com.torneno.core.expr.fn.info;

import com.torneno.core.Structure;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.structure.StructureType;

/**
 * Returns the current evaluation path, extended by each argument, as a coded string.
 */
public class CurrentEvalPath extends PublicFunction {
  public static final String FN_NAME = "currentEvalPath_appian_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final long serialVersionUID = 1L;

  @Override
  public boolean supportsKeywords() {
    // Keywords are not accepted, so every argument is positional.
    return false;
  }

  /**
   * Return the current EvalPath, extended by the given values, as an encoded string
   * @param evalPath current eval path of context
   * @param keywords keyword list that is ignored for now
   * @param value value list that is used as parameters to build paths for the eval path
   */
  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    // Fall back to the default session when there is no context or it has no session, so each
    // argument can still be turned into text.
    Session session = context != null ? context.getSession() : null;
    if (session == null) {
      session = DefaultSession.getDefaultSession();
    }

    // Each argument's text is added as a keyword in argument order. The returned path replaces
    // evalPath each time.
    for (Value v : value) {
      evalPath = evalPath.addKeyword(v.toString(session));
    }

    String evalPathEncodedString = evalPath.toCodedString(context);
    return Type.STRING.valueOf(evalPathEncodedString);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body)
  throws ScriptException {
    // The result is always reported as a string.
    return new StructureType(Type.STRING);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The positional form delegates to the keyword form with no keywords.
    return eval(evalPath, null, value, context);
  }

}
