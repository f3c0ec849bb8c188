/*
 * Runs one looping function call. It unwraps and checks the list, resolves the predicate to an
 * evaluable, then evaluates it once per element. Each call gets a parameter array holding an
 * optional accumulator, the element or its array members, and trailing context values. The handler
 * decides each result's fate: it ends the loop, is collected, replaces the accumulator or is
 * skipped. The script context's looping start and end hooks bracket the whole run, and metrics
 * plus a synthetic function frame bracket each evaluation.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates an evaluable on each item in a list and combines the results using a list item handler
 * (map/filter/reduce/all/any/none).
 */
public final class HigherOrderFunction {
  
  /**
   * Decides, for each element, what happens to its predicate result; for example, SELECT either
   * collects the element or skips it.
   */
  private final Functions.ListItemHandler getOutput; // handler of the looping function (map/filter/reduce)
  private final AppianScriptContext appianScriptContext;
  private final TypeService ts;
  /**
   * Argument position of the predicate within the calling function, appended to the eval path;
   * LoopingFunction sets it to 0.
   */
  private int appliedFunctionIndex;
  
  public HigherOrderFunction(Functions.ListItemHandler getOutput, AppianScriptContext appianScriptContext, TypeService ts) {
    this.getOutput = getOutput;
    this.ts = ts;
    this.appianScriptContext = appianScriptContext;
  }

  void setAppliedFunctionIndex(int appliedFunctionIndex) {
    this.appliedFunctionIndex = appliedFunctionIndex;
  }
  
  public final Value<?> apply(EvalPath evalPath, Value<?> function, Value<?> list, Value<?> defaultValue, Value<?> accumulator, Value<?>... ctx) throws Exception {
    return apply(evalPath, function, list, defaultValue, accumulator, null, ctx);
  }
  
  /**
   * When customIdentifiers is given, it labels each iteration's eval path in place of the numeric
   * index.
   */
  public final Value<?> apply(EvalPath evalPath, Value<?> function, Value<?> list, Value<?> defaultValue, Value<?> accumulator, Value<?> customIdentifiers, Value<?>... ctx) throws Exception {
    // A variant is replaced by the value it wraps before any of the checks.
    if(list.getType().isVariant()) {
      list = (Value<?>) list.getValue();
    }
    
    // A Java null or a null list value skips everything, even the predicate lookup, and yields the
    // default.
    if (isNullList(list)) {
      // no loop
      return defaultValue;
    }

    return apply0(evalPath, function, list, defaultValue, accumulator, customIdentifiers, ctx);
  }

  @SuppressWarnings("unchecked")
  private final Value<?> apply0(EvalPath evalPath, Value<?> function, Value<?> list, Value<?> defaultValue, Value<?> accumulator, Value<?> customIdentifiers, Value<?>... ctx) throws Exception {
    // A null value of a non-list type reaches this point and is rejected, as is any non-list
    // value; reduce reports this with its own error code.
    if (list == null || list.isNull() || !list.getType().isListType()) {
      if (this.getOutput instanceof Functions.ReduceFunction) {
        throw new AppianException(ErrorCode.LOOPING_FUNCTION_NON_LIST_REDUCE, new Object[] {String.valueOf(list)});
      }
      throw new AppianException(ErrorCode.LOOPING_FUNCTION_NON_LIST, new Object[] {String.valueOf(list)});
    }

    // A predicate that is not an id, type or datatype fails here, before the start hook, so no
    // start/end pair is recorded.
    Id functionId = toFunctionId(function);
    Evaluable<?> evaluable = DefaultEvaluable.resolve(functionId, appianScriptContext);
    EvalPath applyEvalPath = appendReferenceEvalPath(evalPath, function, evaluable);
    
    ReevaluationMetrics.Kind metricKind = evaluable.getMetricsKind();
    String metricName = evaluable.getMetricsName();
    
    // Every call to this hook is matched by the end hook in the finally below, including the
    // empty-list return and any failure.
    appianScriptContext.onLoopingFunctionStart(metricKind, metricName, customIdentifiers != null);
    
    try {
      Object objects = list.getValue();    
      int numIterations = objects instanceof Object[]
              ? ((Object[]) objects).length
              : Array.getLength(objects);

      if (numIterations == 0) {
        return defaultValue;
      }

      // A null context, which getContext returns when there are no extra arguments, becomes an
      // empty array so that ctx.length is safe below.
      ctx = ctx == null ? new Value<?>[0] : ctx;

      Output output = apply(applyEvalPath, functionId, evaluable, list, numIterations, accumulator, customIdentifiers, ctx);
      return output.asValue(appianScriptContext);
    } finally {
      appianScriptContext.onLoopingFunctionEnd();
    }
  }

  private EvalPath appendReferenceEvalPath(EvalPath evalPath, Value<?> function, Evaluable<?> evaluable) {
    final EvalPath p = evalPath.addPosition(appliedFunctionIndex);
    return DefaultEvaluable.appendEvaluableReferenceEvalPath(p, function, evaluable);
  }
    
  private Id toFunctionId(Value<?> function) throws AppianException {
    final Id functionId = toIdReference(function, ts);
    if (functionId == null) {
      throw new AppianException(ErrorCode.LOOPING_FUNCTION_NON_RULE_OF_FUNCTION_DOMAIN, new Object[0]);
    }
    return functionId;
  }

  // @formatter:off
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private Output apply(
      EvalPath evalPath,
      Id functionId,
      Evaluable evaluable, 
      Value<?> list, 
      int numIterations, 
      Value<?> accumulator,
      Value<?> customIdentifiers,
      Value<?>[] ctx) throws Exception {
    // @formatter:on
  
    final Object loopingItems = list.getValue();
    final Type<Object> listTypeOf = list.getType().typeOf();
    
    final Object[] objectArray = loopingItems instanceof Object[] ? (Object[]) loopingItems : null;
    Object storageValue = objectArray != null ? objectArray[0] : Array.get(loopingItems, 0);
  
    Value<?> value;
  
    // @formatter:off
    // This can be a VariantList where the topmost variant can have no child variants e.g. Variant(value!(value!(1), value!(2))) or
    // each member value can be a variant such as Variant(value!(Variant(value!(1)), Variant(value!(2))))
    // Reduction is needed to handle nested type variant i.e. variant(variant(variant(...)))
    // @formatter:on
    if (storageValue instanceof Value) {
      // Peels nested values, such as a variant inside a variant, until the storage is no longer a
      // Value; value keeps the innermost wrapper.
      do {
        value = (Value<?>) storageValue;
        storageValue = value.getValue();
      } while (storageValue instanceof Value);
    }
    else {
      value = (Value<?>) listTypeOf.valueOf(storageValue);
    }
  
    // One child context, with the caller's context as its parent, is shared by every iteration.
    final AppianScriptContext currentLoopAppianScriptContext = AppianScriptContextBuilder
        .init().parent(appianScriptContext).build();
    
    final int numAccum = accumulator == null ? 0 : 1;
    // Computed once from the first element: an array element spreads into one parameter per
    // member, while anything else counts as 1.
    final int numParams = 
        (storageValue instanceof Object[]) ? ((Object[]) storageValue).length : 
          (storageValue != null && storageValue.getClass().isArray()) ? Array.getLength(storageValue) : 1;
    final int numFixedParams = ctx.length;
    // Example: an accumulator, a two-member array element and one context value give 1 + 2 + 1 = 4
    // slots, with the context at index 3.
    final int numArguments = numAccum + numParams + numFixedParams;
    final Value<?>[] valueParameters = new Value[numArguments];
  
    for (int i = 0; i < numFixedParams; i++) {
      final Value<?> ctxVal = ctx[i];
      // Context slots are filled once and reused on every iteration; a null or NULL-typed context
      // value becomes a null string.
      valueParameters[(numArguments - numFixedParams) + i] = ((ctxVal == null) || Type.NULL.equals(ctxVal.getType()))
          ? Type.STRING.nullValue()
              : ctxVal;
    }
    
    final Functions.State state = new Functions.State();
    final List<Value<?>> outputTrace = new ArrayList<Value<?>>(numIterations);
    
    int i = 0;
    
    ReevaluationMetrics.Kind metricKind = evaluable.getMetricsKind();
    String metricName = evaluable.getMetricsName();
    
    do {
      int parameterPosition = 0;
  
      // Slot 0 is rewritten on each iteration so that a piped accumulator reaches the next call.
      if (numAccum > 0) {
        valueParameters[parameterPosition++] = accumulator;
      }
  
      final Class<?> clazz = storageValue != null ? storageValue.getClass() : null;
      final boolean isArray = clazz != null ? clazz.isArray() : false;
      // An array element is split into one parameter per member, each typed through valueOf; a
      // non-array element is repeated into each of the numParams slots.
      if (isArray) {
        for (int j = 0; j < numParams; j++) {
          valueParameters[parameterPosition++] = valueOf(Array.get(storageValue, j), listTypeOf);
        }
      }
      else {
        for (int j = 0; j < numParams; j++) {
          valueParameters[parameterPosition++] = value;
        }
      }
  
      boolean lastIteration = i + 1 == numIterations;
      
      String[] keywords = null;
      // Identifier i labels iteration i, so the identifiers must have at least as many entries as
      // the list has elements.
      String[] customKeywords = customIdentifiers == null ? null : Type.LIST_OF_STRING.castStorage(customIdentifiers, appianScriptContext);
      EvalPath iterationEvalPath = customKeywords == null ? evalPath.addLoopingFnPosition(i) : evalPath.addLoopingFnKeyword(customKeywords[i]);
      Value<?> r;
      
      ReevaluationMetrics.start(metricKind, metricName);
      currentLoopAppianScriptContext.pushSyntheticFunctionEval(functionId);
      
      try {
        r = evaluable.eval(iterationEvalPath,                           
                keywords,
                valueParameters,
                currentLoopAppianScriptContext);
                          
      } finally {
        // Runs even when eval throws, so the frame stack and the metrics timer stay balanced.
        currentLoopAppianScriptContext.popSyntheticFunctionEval();
        ReevaluationMetrics.stop(metricKind, metricName);
      }
      
      // Results are converted to their external form for the caller's session before the handler
      // sees them.
      r = r.external(appianScriptContext.getSession());
      Output output = getOutput.apply(value, r, lastIteration, state);
      
      // A final output ends the loop at once and is returned without the collected trace.
      if (output.isFinalOutput()) {
        return output;
      }
      
      Value<?> partialOutput = output.getPartialOutput();
      switch (output.getOutputType()) {
        case COLLECT:
          outputTrace.add(partialOutput);
          break;
        // PIPE both feeds the accumulator for the next call and records the value, then falls
        // through into the no-op default.
        case PIPE:
          accumulator = partialOutput;
          outputTrace.add(partialOutput);
        default:
          // NO-OP  
      }
      
      // The next element is fetched and unwrapped exactly as the first one was, before the loop
      // condition is checked again.
      if (++i < numIterations) {
        storageValue = objectArray != null ? objectArray[i] : Array.get(loopingItems, i);
        if (storageValue instanceof Value) {
          do {
            value = (Value<?>) storageValue;
            storageValue = value.getValue();
          } while (storageValue instanceof Value);
        }
        else {
          value = (Value<?>) listTypeOf.valueOf(storageValue);
        }
      }
      
    } while(i < numIterations);
    
    // Reached only when no output was final; the trace holds the collected or piped values in
    // element order.
    return Output.result(outputTrace);
  }
  
  /**
   * Resolves the id of the function to apply.
   *
   * @param function
   *          an id reference, a type or a datatype id
   * @param ts
   * @return an IdReference object OR an id representation of an Appian type (<code>null</code> if not a representation of a type or IdReference)
   */
  public static Id toIdReference(Value<?> function, TypeService ts) {
    if (function == null) {
      return null;
    }
  
    final Long instanceType = function.getLongType();
    if (AppianTypeLong.ID_REFERENCE.equals(instanceType)) {
      return (Id) function.getValue();
    }
    else if (AppianTypeLong.TYPE.equals(instanceType)) {
      // A type value becomes a TYPE-domain id of the form {namespace}name.
      final Type<?> type = (Type<?>) function.getValue();
      final Datatype datatype = type.getDatatype();
      return new Id(Domain.TYPE, "{" + datatype.getNamespace() + "}" + datatype.getNameWithinNamespace());
    }
    else if (AppianTypeLong.DATATYPE.equals(instanceType)) {
      // A datatype number is looked up through the type service and named by the name that lookup
      // returns.
      final Long datatypeId = (Long) function.getValue();
      final Datatype datatype = ts.getType(datatypeId);
      return new Id(Domain.TYPE, datatype.getName());
    }
    return null;
  }
  
  /**
   * Creates a value from the given value, but the value is typeof the given type. For the most part this
   * is here to force booleans to match their original instantiations. Otherwise, just treat method as
   * a valueOf based on the raw value.
   */
  private Value valueOf(Object rawValue, Type type) {
    // These are identity checks against the four type constants; only these types keep the list's
    // element type.
    if (Type.DATE == type ||
        Type.TIME == type ||
        Type.TIMESTAMP == type ||
        Type.BOOLEAN == type) {
      return type.valueOf(rawValue);
    }
    return Value.valueOf(rawValue);
  }
  
  private static boolean isNullList(Value<?> list) {
    // A null value of a non-list type is not treated as a null list here, so apply0 rejects it.
    return (list == null) || (list.isNull() && list.getType().isListType());
  }
}
