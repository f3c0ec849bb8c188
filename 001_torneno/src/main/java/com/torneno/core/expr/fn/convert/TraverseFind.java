package com.torneno.core.expr.fn.convert;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements <em>traversefind</em> and the like. This function traverses a Value tree and stops when
 * the apply function evaluates to 1 for a node that matches the filter.
 * 
 */
public class TraverseFind extends Traversal {

  public static final String FN_NAME = "traversefind";

  private static final int FIELD_INDEX = 0;

  private static final int INCLUDE_FILTER_INDEX = 1;

  private static final int APPLY_FUNCTION_INDEX = 2;

  /**
   * The exclude filter is the optional fourth argument, so its index equals the minimum count and
   * it is present only when all four arguments are passed.
   */
  private static final int MIN_NUMBER_PARAMETERS = 3;

  private static final int EXCLUDE_FILTER_INDEX = 3;

  private static final int MAX_NUMBER_PARAMETERS = 4;

  private static final Logger LOG = LoggerFactory.getLogger(TraverseFind.class);


  public TraverseFind(boolean skipIsolatedUis) {
    super(skipIsolatedUis);
  }

  /**
   * A hit is reported by FoundUiComponentError escaping this method; otherwise the first argument
   * is returned unchanged.
   */
  @Override
  protected Value eval0(EvalPath evalPath, AppianScriptContext context, Value[] parametersArray) throws ScriptException {
    checkNumberOfParameters(parametersArray);

    Evaluable filter = getFilter(parametersArray, INCLUDE_FILTER_INDEX, context);
    Evaluable excludeSubtreeFilter = getFilter(parametersArray, EXCLUDE_FILTER_INDEX, context);
    Value field = parametersArray[FIELD_INDEX];

    Object applyObject = parametersArray[APPLY_FUNCTION_INDEX].getValue();
    EvalPath applyEvalPath;
    // Create our applier from a function Id or function
    IterationApplier<Evaluable> applier;

    // The third argument is either an Id, which is resolved to a rule or function here, or an
    // Evaluable; any other value is rejected.
    if (applyObject instanceof Id) {
      Evaluable apply = resolveRuleOrFunction(context, (Id) applyObject);
      applyEvalPath = appendEvaluableReferenceEvalPath(evalPath, parametersArray[APPLY_FUNCTION_INDEX], apply);
      applier = new IterationApplier<Evaluable>(apply);
    } else if (applyObject instanceof Evaluable) {
      applyEvalPath = appendEvaluableEvalPath(evalPath, (Evaluable) applyObject);
      applier = new IterationApplier<Evaluable>((Evaluable) applyObject);
    } else {
      throw new ExpressionRuntimeException("Expected third argument to be rule or function reference, but received type [" + parametersArray[APPLY_FUNCTION_INDEX].getType() + "]");
    }

    Traversal.RazeParameters params = new Traversal.RazeParameters(
        applyEvalPath,
        context,
        filter,
        applier,
        excludeSubtreeFilter);

    raze(params, field);
    return field;
  }

  @Override
  protected void checkNumberOfParameters(Value[] parametersArray) {
    check(parametersArray, MIN_NUMBER_PARAMETERS, MAX_NUMBER_PARAMETERS);
  }

  /**
   * Pre-order, depth-first walk: each node goes to the include filter and the apply function
   * before any of its list items or fields. The first match in that order ends the whole
   * traversal. Recursion depth equals the tree depth.
   */
  private void raze(Traversal.RazeParameters parameters, Value field) throws ScriptException {

    Value unwrappedField = field.getRuntimeValue();
    Object unwrappedObject = unwrappedField.getValue();
    final Type type = unwrappedField.getType();

    // If the field matches the filter, apply the function
    boolean pass = checkFilter(parameters.includeFilter, true, parameters.evalPath, unwrappedField, parameters.context);
    if (pass) {
      Value afterApplyFn = Type.NULL.nullValue();
      // Only IssuedException aborts the walk; any other failure of the apply function is logged,
      // and afterApplyFn stays a null value.
      try {
        afterApplyFn = parameters.applier.iterate((i, fn) -> {
          return fn.eval( parameters.evalPath.addLoopingFnPosition(i), null, new Value[] { field }, parameters.context);
        });
      } catch (IssuedException error) {
        throw error;
      } catch (Exception e) {
        LOG.warn("Error while calling " + parameters.applier.getTarget(), e);
      }
      // If the fn returns 1, we're done
      boolean foundComponent = afterApplyFn.getValue() instanceof Integer && afterApplyFn.getValue().equals(1);
      // Only an Integer equal to 1 counts as found; 1.0, a Long 1 or true do not.
      if (foundComponent) {
        // Thrown as an Error so it unwinds every recursive raze frame; the catch of Exception
        // around the apply call does not intercept it.
        throw new FoundUiComponentError(unwrappedField);
      }
    }

    // The exclude filter only prunes descendants; the node itself has already been tested above.
    boolean excludeSubtree = checkFilter(parameters.excludeSubtreeFilter, false, parameters.evalPath, unwrappedField, parameters.context);
    // If the field is a List, Traverse and Apply on each item
    if (type.isListType() && unwrappedObject != null && !excludeSubtree) {
      Object[] fieldArray = (Object[]) unwrappedObject;
      for (Object fieldElementObject : fieldArray) {

        // List items are raw objects, so each is rewrapped with the list's element type before
        // recursing.
        Value fieldElement = type.typeOf().valueOf(fieldElementObject);

        // Potential to create a large stack
        raze(parameters, fieldElement);
      }
    }

    // If the field is not FieldAddressable or its subtree is excluded, return
    if (!(unwrappedObject instanceof FieldAddressable) || excludeSubtree) {
      return;
    }

    // An isolated UI is still tested as a node, but its fields are not descended into.
    if (isIsolatedUi(unwrappedField, parameters.context)) {
      return;
    }

    razeFieldAddressable(parameters, (FieldAddressable) unwrappedObject);
  }

  private void razeFieldAddressable(RazeParameters parameters, FieldAddressable subFields) throws ScriptException {
    if (subFields.isNull()) {
      return;
    }
    int fieldCount = subFields.size();
    for (int i = 0; i < fieldCount; i++) {
      Value subField = subFields.getValueAtIndex(i);
      // raze dereferences its argument at once, so a missing subfield is replaced with a typed
      // null value rather than skipped, and is still offered to the filter.
      if(subField==null){
    	  subField = Type.NULL.nullValue();
      }
      raze(parameters, subField);
    }
  }

  /**
   * Returns a null value.
   */
  @Override
  protected Value processResult(Value v) {
    return Type.NULL.nullValue();
  }

  /**
   * Error thrown to signify that we found component matching the filter
   */
  protected static class FoundUiComponentError extends Error {

    /**
     * Holds the unwrapped runtime value of the matching node, not the wrapper passed to the apply
     * function.
     */
    private Value uiComponent;

    public FoundUiComponentError(Value uiComponent) {
      this.uiComponent = uiComponent;
    }

    public Value getUiComponent() {
      return uiComponent;
    }

  }

}
