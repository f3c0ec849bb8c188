/*
 * Folds a value tree into one result by walking lists and record-like values and passing each
 * visited node, with the running accumulator, to a rule or function whose return value becomes the
 * next accumulator. eval0 reads the arguments and wraps the function in an IterationApplier. raze
 * and razeFieldAddressable then call each other: raze handles list elements and the node itself,
 * and razeFieldAddressable hands each non-null field back to raze. An optional include filter
 * decides which nodes reach the function, and an optional exclude filter stops descent into a node
 * without skipping the node's own visit.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.lang.reflect.Array;

public class TraverseReduce extends Traversal implements Constants {
  public static final String FN_NAME = "traversereduce";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  /**
   * Argument positions: the value to walk, the include filter, the function, the starting
   * accumulator and an optional exclude filter, so four or five arguments are accepted.
   */
  private static final int FIELD_INDEX = 0;
  private static final int INCLUDE_FILTER_INDEX = 1;
  private static final int APPLY_FUNCTION_INDEX = 2;
  private static final int ACCUMULATOR_INDEX = 3;
  private static final int MIN_NUMBER_PARAMETERS = 4;
  private static final int EXCLUDE_FILTER_INDEX = 4;
  private static final int MAX_NUMBER_PARAMETERS = 5;
  /**
   * Null value used as the accumulator when no accumulator argument is present.
   */
  private static final Value DEFAULT_CURRENT_VALUE = Type.NULL.valueOf(null);
  
  public TraverseReduce(boolean skipIsolatedUis) {
    super(skipIsolatedUis);
  }

  @Override
  protected void checkNumberOfParameters(Value[] parametersArray) {
    check(parametersArray, MIN_NUMBER_PARAMETERS, MAX_NUMBER_PARAMETERS);
  }

  @Override
  protected Value eval0(EvalPath evalPath, AppianScriptContext context, Value[] parametersArray) throws ScriptException {
    checkNumberOfParameters(parametersArray);

    // Both filters may come back null when absent; raze treats a null include filter as passing
    // every node and a null exclude filter as excluding nothing.
    Value current = getAccumulatorValue(parametersArray);
    Evaluable filter = getFilter(parametersArray, INCLUDE_FILTER_INDEX, context);
    Evaluable excludeSubtreeFilter = getFilter(parametersArray, EXCLUDE_FILTER_INDEX, context);
    Value target = parametersArray[FIELD_INDEX];

    // The function argument may be an Id naming a rule or function, which is resolved first, or an
    // Evaluable given inline; both paths build the same applier and differ only in how the eval
    // path records the reference.
    Object applyObject = parametersArray[APPLY_FUNCTION_INDEX].getValue();
    EvalPath traverseEvalPath;
    if (applyObject instanceof Id) {
      Evaluable apply = resolveRuleOrFunction(context, (Id) applyObject);
      traverseEvalPath = appendEvaluableReferenceEvalPath(evalPath, parametersArray[APPLY_FUNCTION_INDEX], apply);

      IterationApplier<Evaluable> applier = new IterationApplier<Evaluable>(apply);
      return raze(traverseEvalPath, context, current, target, filter, applier, excludeSubtreeFilter);
    } else if (applyObject instanceof Evaluable) {
      traverseEvalPath = appendEvaluableEvalPath(evalPath, (Evaluable) applyObject);

      IterationApplier<Evaluable> applier = new IterationApplier<Evaluable>((Evaluable) applyObject);
      return raze(traverseEvalPath, context, current, target, filter, applier, excludeSubtreeFilter);
    } else {
      // Any other kind of value in the function slot is rejected before any traversal starts.
      throw new ExpressionRuntimeException("Expected third argument to be rule or function reference, but received type [" + parametersArray[2].getType() + "]");
    }
  }

  private Value getAccumulatorValue(Value[] parametersArray) {
    // Returns the fourth argument when present, otherwise the shared null value.
    Value current = parametersArray.length > ACCUMULATOR_INDEX ? parametersArray[ACCUMULATOR_INDEX] : DEFAULT_CURRENT_VALUE;
    return current;
  }
  
  protected Value raze(
      EvalPath evalPath,
      AppianScriptContext context,
      Value current,
      Value field,
      Evaluable includeFilter,
      IterationApplier<Evaluable> applier,
      Evaluable excludeSubtreeFilter) throws ScriptException {
    Object object = field.getValue();
    Type type = field.getType();
    boolean isList = type.isListType();
    boolean excludeSubtree = false;
    if(excludeSubtreeFilter != null) {
      // The exclude filter gets the node and an integer filter type derived from its type, the
      // same pair the include filter receives.
      excludeSubtree = excludeSubtreeFilter.eval(evalPath, null, new Value[] {field, Type.INTEGER.valueOf(getFilterType(field.getType()))}, context).booleanValue();
    }
    
    // An excluded list is not iterated, but it still reaches the include filter and the function
    // further down.
    if (isList && !excludeSubtree) {
      Type typeOf = type.typeOf();
      // The filter type comes from the list's element type; when that gives null, each element's
      // own type is used instead.
      Integer filterType = getFilterType(typeOf);
      Value filterTypeValue = Type.INTEGER.valueOf(filterType);
      
      if (object instanceof Object[]) {
        Object[] fieldArray = (Object[]) object;
        int length = fieldArray.length;
        for (int i = 0; i < length; i++) {
          Object fieldElementObject = fieldArray[i];
          Value fieldElement = typeOf.valueOf(fieldElementObject);

          // Elements may be wrapped in one or more Variants; unwrapping exposes the real value so
          // the FieldAddressable check and the function see the inner value.
          while (fieldElement.getValue() instanceof Variant) {
            fieldElement = (Value) fieldElement.getValue();
            fieldElementObject = fieldElement.getValue();
          }

          boolean isFieldElementFieldAddressable = fieldElementObject instanceof FieldAddressable;

          // Isolated UI records are skipped entirely: neither applied nor descended into.
          if (isFieldElementFieldAddressable && isIsolatedUi(fieldElement, context)) {
            continue;
          }

          // A filter or function failure skips only this element; current keeps the value it had
          // before the failed step.
          try {
            boolean pass;
            if (includeFilter != null) {
              Integer useFilterType = filterType;
              Value useFilterTypeValue = filterTypeValue;
              if (useFilterType == null) {
                useFilterType = getFilterType(fieldElement.getType());
                useFilterTypeValue = Type.INTEGER.valueOf(useFilterType);
              }
              pass = includeFilter.eval(evalPath, null, new Value[] {fieldElement, useFilterTypeValue}, context).booleanValue();
            } else {
              pass = true;
            }

            if (pass) {
              // Copies are needed because lambdas may only capture effectively final locals, and
              // current is reassigned. Example: accumulator 0 with elements 1 and 2 and an adding
              // function gives 1, then 3.
              Value iterationAccumulator = current;
              Value iterationElement = fieldElement;
              current = applier.iterate((index, fn) -> {
                Value[] fields = new Value[] {iterationAccumulator, iterationElement};
                return fn.eval(evalPath.addLoopingFnPosition(index), null, fields, context);
              });
            }
          } catch (Exception e) {
            //skip field if the filter or apply function throws an exception
          }
          
          // Descent into a record element happens whether or not it passed the include filter,
          // unless the exclude filter rejects it.
          if(isFieldElementFieldAddressable) {
            boolean excludeSubtree_inner = false;
            if(excludeSubtreeFilter != null) {
              excludeSubtree_inner = excludeSubtreeFilter.eval(evalPath, null, new Value[] {
                  fieldElement, getFilterTypeValue(filterType, filterTypeValue, fieldElement)}, context).booleanValue();
            }
            if(!excludeSubtree_inner) {
              current = razeFieldAddressable(evalPath, context, current, (FieldAddressable) fieldElementObject, includeFilter, applier, excludeSubtreeFilter);
            }
          }
        }
      } else if (object != null) {
        // Primitive arrays take a simpler path: there is no Variant unwrapping, no isolated UI
        // check and no descent, only the filter and the function.
        int length = Array.getLength(object);
        for (int i = 0; i < length; i++) {
          Object fieldElementObject = Array.get(object, i);
          Value fieldElement = typeOf.valueOf(fieldElementObject);

          try {
            boolean pass;
            if (includeFilter != null) {
              pass = includeFilter.eval(evalPath, null, new Value[] {fieldElement, filterTypeValue}, context).booleanValue();
            } else {
              pass = true;
            }

            if (pass) {
              Value iterationAccumulator = current;
              current = applier.iterate((index, function) -> {
                Value[] fields = new Value[] {iterationAccumulator, fieldElement};
                return function.eval(evalPath.addLoopingFnPosition(index), null, fields, context);
              });
            }
          } catch (Exception e) {
            //skip field if the filter or apply function throws an exception
          }
        }
      }
    }

    // After the list handling, the node itself is unwrapped the same way before its own record
    // check and visit.
    while (field.getValue() instanceof Variant) {
      field = (Value) field.getValue();
      object = field.getValue();
    }

    boolean isFieldAddressable = object instanceof FieldAddressable;

    if (isFieldAddressable) {
      // An isolated UI returns the accumulator at once, so neither its fields nor the node itself
      // are visited.
      if (isIsolatedUi(field, context)) {
        return current;
      }
      if(!excludeSubtree) {
        current = razeFieldAddressable(evalPath, context, current, (FieldAddressable) object, includeFilter, applier, excludeSubtreeFilter);
      }
    }

    // The node itself is visited last, so a list node reaches the function after all its elements
    // have been folded in.
    try {
      boolean pass;
      if (includeFilter != null) {
        pass = includeFilter.eval(evalPath, null, new Value[] { field, Type.INTEGER.valueOf(getFilterType(field.getType())) }, context).booleanValue();
      } else {
        pass = true;
      }

      if (pass) {
        Value iterationAccumulator = current;
        Value iterationField = field;
        current = applier.iterate((index, function) -> {
          Value[] fields = new Value[] {iterationAccumulator, iterationField};
          return function.eval(evalPath.addLoopingFnPosition(index), null, fields, context);
        });
      }
    } catch (Exception e) {
      //skip field if the filter or apply function throws an exception
    }

    return current;
  }

  protected Value razeFieldAddressable(
      EvalPath evalPath,
      AppianScriptContext context, 
      Value current, 
      FieldAddressable fields,
      Evaluable includeFilter,
      IterationApplier<Evaluable> applyFunction,
      Evaluable excludeSubtreeFilter) throws ScriptException {
    int fieldCount = fields.getFieldCount();
    for (int i = 0; i < fieldCount; i++) {
      Value field = fields.getValueAtIndex(i);
      // Null fields are skipped; every other field is walked with the accumulator threaded through
      // in field order.
      if (field == null) {
        continue;
      }
      current = raze(evalPath, context, current, field, includeFilter, applyFunction, excludeSubtreeFilter);
    }
    return current;
  }
}
