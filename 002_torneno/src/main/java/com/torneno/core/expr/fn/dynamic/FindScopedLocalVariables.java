/*
 * Returns the local variable names in scope at a position in an expression's text. It takes
 * exactly two arguments, the full expression and an integer index, and hands both to
 * LocalVariablesFinder. The names come back as a list of strings.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.LocalVariablesFinder;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The purpose of this function is to compute local variable names for
 * a rule given the full rule and given cursor position (expression index).
 */
public class FindScopedLocalVariables extends Function {
  public static final String FN_NAME="findscopedlocalvariables_appian_internal";
  private static final Logger LOG = Logger.getLogger(FindScopedLocalVariables.class.getName());

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    super.check(value, 2, 2);
    String expression = value[0].toString();
    // The second argument is read as an int character index into the first.
    int expressionIndex = value[1].intValue();
    List<String> locals = LocalVariablesFinder.getScopedLocalVariableNamesUpToExpressionIndex(expression, expressionIndex);
    if (LOG.isDebugEnabled()) LOG.debug("Local Variables: "+locals);
    return Type.LIST_OF_STRING.valueOf(locals.toArray(new String[] {}));
  }
}
