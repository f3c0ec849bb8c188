package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This function returns a dictionary of ri! values for the active rule, or an empty dictionary
 * if there is no active rule.
 */
public class GetRuleInputsAppianInternal extends Function {

  /**
   * Calls to this function do not appear in evaluation traces.
   */
  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Takes no arguments; any argument is a parameter count error.
    ParameterCountException.check(value, 0, 0);

    final RuleBindings bindings = findActiveRuleBindings(context);
    // With no rule in scope, an empty dictionary is returned rather than an error.
    if (bindings == null) return Dictionary.empty();

    List<String> keys = new ArrayList<String>();
    List<Value> values = new ArrayList<Value>();

    final Set<java.util.Map.Entry<Id, Value>> entrySet = bindings.entrySet();
    final boolean isKeywordInvocation = bindings.isKeywordInvocation();
    // Dictionary key order follows the iteration order of the bindings' entry set.
    for (java.util.Map.Entry<Id, Value> entry : entrySet) {
      // The key is the input name alone, without its domain.
      final String keyword = entry.getKey().getKey();
      // in a keyword invocation, absent inputs are not included
      if (isKeywordInvocation && bindings.isAbsent(keyword)) {
        continue;
      }
      keys.add(keyword);
      values.add(entry.getValue());
    }

    return Type.DICTIONARY.valueOf(
        new Dictionary(keys.toArray(new String[] {}), values.toArray(new Value[] {})));
  }

  /**
   * Go up the appianScriptParent tree to find the bindings for the current active rule
   * @param context
   * @return null if there are no RuleBindings in scope
   */
  private RuleBindings findActiveRuleBindings(AppianScriptContext context) {
    while (null != context) {
      final AppianBindings bindings = context.getBindings();
      if (bindings instanceof RuleBindings) {
        return (RuleBindings) bindings;
      }
      context = context.getAppianScriptParent();
    }
    return null;
  }

}
