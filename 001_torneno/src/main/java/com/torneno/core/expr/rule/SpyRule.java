/*
 * Wraps an existing rule so that each evaluation of its body is logged and then runs normally. The
 * log lives in the top-level script context's bindings under SpyConstants.FUNCTION_CALL_DATA_ID.
 * It is a map from rule name to an entry holding numCalls and a list of parameter maps. Recording
 * happens only when that binding already exists; otherwise the rule evaluates with no extra
 * effect. Each call rebuilds the entry and writes the outer map back into the bindings.
 */
package com.torneno.core.expr.rule;

import com.torneno.core.Data;
import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.SpyConstants;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.substitutingfunctions.SpiedEvaluable;

import java.util.HashMap;
import java.util.Map;

public class SpyRule extends Rule implements SpiedEvaluable {

  public SpyRule(Rule originalRule) {
    super(new RuleBuilder(originalRule));
  }

  @Override
  protected Value evalBody(EvalPath evalPath, Parse parse, AppianScriptContext bodyContext) throws ScriptException {
    // Records before evaluating, so a call is counted even if the body then throws.
    recordEvalDataInContext(bodyContext, null, null);
    return super.evalBody(evalPath, parse, bodyContext);
  }

  @Override
  public boolean isSubstituted() {
    return true;
  }

  @Override
  public void recordEvalDataInContext(AppianScriptContext context, String[] keywords, Value[] value) {
    Value parametersToRecord = getParametersValue(context);

    AppianScriptContextTop appianTopParent = context.getAppianTopParent();
    AppianBindings parentBindings = appianTopParent.getBindings();
    String spyRuleName = getId().getName();

    // Without this binding nothing is recorded; the keywords and value arguments are not used.
    if (parentBindings.containsKey(SpyConstants.FUNCTION_CALL_DATA_ID)) {
      //Top is a spy binding
      AbstractAppianMap dataForAllCalls = (AbstractAppianMap)parentBindings.get(SpyConstants.FUNCTION_CALL_DATA_ID).getValue();

      Map<String, Value> dataForThisFunction;
      if (dataForAllCalls.containsKey(spyRuleName)) {
        AbstractAppianMap valueForThisFunction = (AbstractAppianMap)dataForAllCalls.get(spyRuleName).getValue();
        // Example: an entry with numCalls 2 and two parameter maps becomes numCalls 3, with the
        // current inputs appended as a third element.
        int numCalls = (Integer)valueForThisFunction.get("numCalls").getValue();
        Value params = valueForThisFunction.get("parameters");
        String[] ss = {"numCalls", "parameters"};
        Value[] values = new Value[2];
        values[0] = Type.INTEGER.valueOf(Integer.valueOf(++numCalls));
        values[1] = Data.append(params, parametersToRecord, context);
        dataForThisFunction = valueForThisFunction.setAll(ss, values);
      } else { //Add a new entry for this rule
        dataForThisFunction = getCallDataForNewEntry(parametersToRecord);
      }
      // The rebuilt map is stored back into the top bindings, replacing the previous value, so the
      // log lasts beyond this call.
      dataForAllCalls = dataForAllCalls.setAll(new String[]{spyRuleName}, new Value[]{Type.MAP.valueOf(ImmutableDictionary.of(dataForThisFunction))});
      parentBindings.set(SpyConstants.FUNCTION_CALL_DATA_ID, Type.MAP.valueOf(ImmutableDictionary.of(dataForAllCalls)));
    }
  }

  private Value getParametersValue(AppianScriptContext context) {
    RuleBindings ruleBindings = (RuleBindings)context.getBindings();
    // Missing bindings give an empty parameter map. Each value is replaced by its serializable
    // form before the map is wrapped as an immutable dictionary.
    Map<String, Value> inputsMap = ruleBindings == null ? new HashMap<>() : ruleBindings.asInputNameToValueMap();
    inputsMap.forEach((key, value) -> inputsMap.replace(key, getSerializableValue(value, context)));
    return Type.MAP.valueOf(ImmutableDictionary.of(inputsMap));
  }

  private Map<String, Value> getCallDataForNewEntry(Value parametersToRecord) {
    HashMap<String, Value> newCallDataMap = new HashMap<>();
    newCallDataMap.put("numCalls", Type.INTEGER.valueOf(Integer.valueOf(1)));
    // A first call starts the log with a count of 1 and a one-element list holding this call's
    // parameter map.
    newCallDataMap.put("parameters", Type.LIST_OF_VARIANT.valueOf(new Variant[]{ new Variant(parametersToRecord)}));
    return newCallDataMap;
  }
}
