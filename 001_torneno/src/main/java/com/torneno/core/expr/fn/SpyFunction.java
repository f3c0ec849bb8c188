/*
 * Base for a!spy wrappers: it passes name, caching, system-only and resource category through to
 * the wrapped Evaluable, records each call's arguments and then evaluates the wrapped function.
 * Recording writes into the top-level context's bindings, and only when the call-data binding
 * already exists, so nothing is recorded unless that binding was set up beforehand. Subclasses
 * decide how keyworded and positional calls are routed and whether the wrapped function counts as
 * keyworded.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Data;
import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SpyConstants;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.substitutingfunctions.IsSubstitutedFunction;
import com.torneno.core.expr.tree.substitutingfunctions.SpiedEvaluable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SpyFunction extends Function implements IsSubstitutedFunction, SpiedEvaluable {

  final protected Evaluable function;
  final protected Id functionId;

  public SpyFunction(Evaluable function, Id functionId) {
    this.function = function;
    this.functionId = functionId;
  }

  @Override
  public boolean isSystemOnly() { //Spies have the same constraints as their wrapped function.
    return function.isSystemOnly();
  }

  @Override
  public boolean isCacheable() {
    return function.isCacheable();
  }

  @Override
  public String getName() {
    return function.getName();
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return function.getResourceBoundCategory();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value,
      AppianScriptContext context) throws ScriptException {
    // Recording happens before evaluation, so a call is counted even if the wrapped function then
    // throws.
    recordEvalDataInContext(context, null, value);
    return function.eval(evalPath, null, value, context);
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException {
    // Keyworded evaluation is left to the subclass, which may reject the call or record it itself.
    return evalKeywordedEvaluable(evalPath, keywords, value, context);
  }

  abstract Value evalKeywordedEvaluable(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException;

  abstract boolean supportsKeywords(Evaluable function);

  /**
   * Records spy data for the function call in the top-level AppianScriptContext bindings, if call data is
   * being collected there. The data is a map keyed by function name with the following format.
   * <pre>
   *   {
   *     "functionName": {
   *       "numCalls": 1,
   *       "parameters": ...
   *     },
   *     ...
   *   }
   * </pre>
   * The parameters are appended for each call, in call order.
   * @param context the AppianScriptContext containing relevant AppianBindings
   * @param keywords the keywords for the function call (as opposed to the values, which is the list of args), optional
   * @param values the values of the function arguments
   */
  @Override
  public void recordEvalDataInContext(AppianScriptContext context, String[] keywords, Value[] values) {
    Value parametersToRecord = getParametersValue(context, keywords, values);
    AppianScriptContextTop appianTopParent = context.getAppianTopParent();
    AppianBindings parentBindings = appianTopParent.getBindings();

    // Entries are keyed by the spy's Id name, not by getName() of the wrapped function.
    String spyFunctionId = functionId.getName();
    if (parentBindings.containsKey(SpyConstants.FUNCTION_CALL_DATA_ID)) {
      // Each call rebuilds this function's entry, then the whole call-data map, and writes the
      // result back to the binding.
      AbstractAppianMap dataForAllCalls = (AbstractAppianMap)parentBindings.get(SpyConstants.FUNCTION_CALL_DATA_ID).getValue();

      Map<String, Value> dataForThisFunction;
      if (dataForAllCalls.containsKey(spyFunctionId)) {
        AbstractAppianMap valueForThisFunction = (AbstractAppianMap)dataForAllCalls.get(spyFunctionId).getValue();
        // Example: an entry {numCalls: 1, parameters: 5} called again with argument 7 becomes
        // numCalls 2, with 7 appended to the recorded parameters by Data.append.
        int numCalls = (Integer)valueForThisFunction.get("numCalls").getValue();
        Value params = valueForThisFunction.get("parameters");
        dataForThisFunction = valueForThisFunction.setAll(
            new String[]{"numCalls", "parameters"},
            new Value[]{Type.INTEGER.valueOf(++numCalls), Data.append(params, parametersToRecord, context)});
      } else {
        dataForThisFunction = getCallDataForNewEntry(parametersToRecord);
      }

      dataForAllCalls =
          dataForAllCalls.setAll(new String[]{spyFunctionId}, new Value[]{Type.MAP.valueOf(ImmutableDictionary.of(dataForThisFunction))});

      parentBindings.set(SpyConstants.FUNCTION_CALL_DATA_ID, Type.MAP.valueOf(ImmutableDictionary.of(dataForAllCalls)));
    }
  }

  /**
   * Builds the value stored for one call. A positional call stores its lone argument itself, or
   * for several arguments a list holding one Variant built from all of them; a keyworded call
   * stores a keyword-to-value map.
   */
  private Value getParametersValue(AppianScriptContext context, String[] keywords, Value[] values) {
    if (keywords == null) {
      if (supportsKeywords(function)) {
        throw new ExpressionRuntimeException(
            String.format("Spy functions do not support calling keyworded function %s positionally.", functionId));
      }
      // With several arguments, a list-typed argument is wrapped in a Variant so it stays one
      // nested element; for example, with arguments (1, {2, 3}) the {2, 3} is kept as a single
      // entry, while a lone list argument is stored unwrapped.
      Value[] preparedValues = Arrays.stream(values)
          .map(value -> getSerializableValue(value, context))
          .map(
              // preserve list structures nested in list structures.
              serializableVal -> serializableVal.getType().isListType() && values.length > 1 ? preserveList(
                  serializableVal) : serializableVal)
          .toArray(Value[]::new);
      return preparedValues.length == 1 ?
          preparedValues[0] :
          Type.LIST_OF_VARIANT.valueOf(new Variant[]{new Variant(Value.valueOf(context, preparedValues))});
    } else {
      Map<String, Value> parameterMap = new HashMap<>();
      // Stops at the shorter of the two arrays, so unmatched keywords or values are left out of
      // the record.
      for (int i = 0; i < keywords.length && i < values.length; i++) {
        parameterMap.put(keywords[i], getSerializableValue(values[i], context));
      }
      return Type.MAP.valueOf(ImmutableDictionary.of(parameterMap));
    }
  }

  @SuppressWarnings("unchecked")
  private Value<Variant> preserveList(Value serializableVal) {
    return Type.VARIANT.valueOf(new Variant(serializableVal));
  }

  /**
   * First call for a function: the count starts at 1 and the parameters hold this call's value
   * alone.
   */
  private Map<String, Value> getCallDataForNewEntry(Value parametersToRecord) {
    HashMap<String, Value> newCallDataMap = new HashMap<>();
    newCallDataMap.put("numCalls", Type.INTEGER.valueOf(1));
    newCallDataMap.put("parameters", parametersToRecord);
    return newCallDataMap;
  }
}
