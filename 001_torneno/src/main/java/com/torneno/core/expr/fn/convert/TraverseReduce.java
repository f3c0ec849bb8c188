/*
 * Folds a value tree into one accumulator using a depth-first walk. For each node that passes the
 * include filter, an optional pre function runs before its children and the required post function
 * runs after them. Each takes the current accumulator and the node, and its result becomes the
 * next accumulator. eval0 checks and unpacks the arguments and turns each apply argument into an
 * eval path and an applier. It bundles these with the filters into one parameter object and hands
 * it to the recursive raze, whose return value is the function's result. Children are list items
 * and the fields of field-addressable objects.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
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
 * Implements <em>traversereduce</em> which traverses a value tree and reduces
 * it by applying one or two functions. preApplyFunction is called on the current node before
 * traversing the children, then the postApplyFunction is applied after traversing
 * the children. The current accumulator and the node are passed as arguments of the
 * apply functions, and each result becomes the new accumulator.
 * 
 * 
 */
public class TraverseReduce extends Traversal {

  public static final String FN_NAME = "traversereduce";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private static final Logger LOG = LoggerFactory.getLogger(TraverseReduce.class);

  private static final int FIELD_INDEX = 0;

  private static final int INCLUDE_FILTER_INDEX = 1;

  private static final int POST_APPLY_FUNCTION_INDEX = 2;

  private static final int ACCUMULATOR_INDEX = 3;

  private static final int MIN_NUMBER_PARAMETERS = 4;

  private static final int EXCLUDE_FILTER_INDEX = 4;

  private static final int PRE_APPLY_FUNCTION_INDEX = 5;

  private static final int MAX_NUMBER_PARAMETERS = 6;

  /**
   * Marks a missing pre function. getTraverseEvalPath and getEvaluableApplier test for it by
   * identity, so only this instance means "no pre function". A caller who passes an equal string
   * still gets the type error.
   */
  private static final Value DEFAULT_PREAPPLY_VALUE = Type.STRING.valueOf("PREAPPLY_VALUE");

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

    // The initial accumulator is passed through as is, so when no node passes the include filter
    // it is also the result.
    Value accumulator = parametersArray[ACCUMULATOR_INDEX];

    Evaluable filter = getFilter(parametersArray, INCLUDE_FILTER_INDEX, context);
    Evaluable excludeSubtreeFilter = getFilter(parametersArray, EXCLUDE_FILTER_INDEX, context);
    Value field = parametersArray[FIELD_INDEX];

    Value postApplyValue = parametersArray[POST_APPLY_FUNCTION_INDEX];
    // The pre function is the sixth argument. With four or five arguments (the fifth being the
    // exclude filter), the sentinel is used instead.
    Value preApplyValue = parametersArray.length >= MAX_NUMBER_PARAMETERS ? parametersArray[PRE_APPLY_FUNCTION_INDEX] : DEFAULT_PREAPPLY_VALUE;

    // Paths are built for both functions up front. For the sentinel, the caller's path is returned
    // unchanged.
    EvalPath preTraverseEvalPath = getTraverseEvalPath(evalPath, preApplyValue, context);
    EvalPath postTraverseEvalPath = getTraverseEvalPath(evalPath, postApplyValue, context);

    // Returns null for the sentinel, and raze checks for null before running the pre step.
    IterationApplier<Evaluable> preApplier = getEvaluableApplier(preApplyValue, context);
    IterationApplier<Evaluable> postApplier = getEvaluableApplier(postApplyValue, context);

    Traversal.RazeParameters params = new Traversal.RazeParameters(
        preTraverseEvalPath,
        postTraverseEvalPath,
        context,
        filter,
        preApplier,
        postApplier,
        excludeSubtreeFilter);

    return raze(params, accumulator, field);
  }

  private EvalPath getTraverseEvalPath(EvalPath evalPath, Value applyValue, AppianScriptContext context) {
    Object applyObject = applyValue.getValue();
    if (applyObject instanceof Id) {
      return appendEvaluableReferenceEvalPath(evalPath, applyValue, resolveRuleOrFunction(context, (Id) applyObject));
    } else if (applyObject instanceof Evaluable) {
      return appendEvaluableEvalPath(evalPath, (Evaluable) applyObject);
    } else if (applyValue == DEFAULT_PREAPPLY_VALUE) {
      return evalPath;
    } else {
      // Reached for anything other than a rule or function Id, an Evaluable, or the sentinel, such
      // as a number or plain text.
      throw new ExpressionRuntimeException("Expected applier function to be rule or function reference, but received type [" + applyValue.getType() + "]");
    }
  }

  private IterationApplier<Evaluable> getEvaluableApplier(Value applyValue, AppianScriptContext context) {
    Object applyObject = applyValue.getValue();
    if (applyObject instanceof Id) {
      return new IterationApplier<Evaluable>(resolveRuleOrFunction(context, (Id) applyObject));
    } else if (applyObject instanceof Evaluable) {
      return new IterationApplier<Evaluable>((Evaluable) applyObject);
    } else if (applyValue == DEFAULT_PREAPPLY_VALUE) {
      return null;
    } else {
      throw new ExpressionRuntimeException("Expected applier function to be rule or function reference, but received type [" + applyValue.getType() + "]");
    }
  }

  /**
   * Returns the accumulator after this node's subtree. With both functions and a passing node with
   * children A and B, the order is: pre(acc0, node) gives a1, A's subtree gives a2, B's subtree
   * gives a3, and post(a3, node) is the result. So the post function sees every descendant's
   * contribution.
   */
  private Value raze(Traversal.RazeParameters parameters, Value currentAccumulator, Value field) throws ScriptException {

    Value unwrappedField = field.getRuntimeValue();
    Object fieldObject = unwrappedField.getValue();
    Value newAccumulator = currentAccumulator;

    // If Field matches Filter Apply Pre Function
    boolean pass;
    // If the filter fails with anything but an IssuedException, this node is left out of both
    // apply steps, but its children are still walked.
    try {
      pass = checkFilter(parameters.includeFilter, true, parameters.preEvalPath, unwrappedField, parameters.context);
    } catch (IssuedException e) {
      throw e;
    } catch (Exception e) {
      pass = false;
    }
    if (pass && parameters.preApplier != null) {
      newAccumulator = applyFunction(parameters.preEvalPath, parameters.context, newAccumulator, unwrappedField, parameters.preApplier);
    }

    // A null payload has no children to walk. The node may still have had its pre step and still
    // gets its post step below.
    if (fieldObject != null) {
      Type fieldType = unwrappedField.getType();

      // A true exclude result prunes both child loops below but not this node's own pre and post
      // steps.
      boolean excludeSubtree = checkFilter(parameters.excludeSubtreeFilter, false, parameters.preEvalPath, unwrappedField, parameters.context);
      // If the field is a List, Traverse and Apply on each item
      if (fieldType.isListType() && !excludeSubtree) {
        final Type typeOf = fieldType.typeOf();
        Object[] fieldArray = (Object[]) fieldObject;

        // Each item's result becomes the next item's input accumulator, so list items fold from
        // first to last.
        for (int i = 0, length = fieldArray.length; i < length; i++) {
          Object fieldElementObject = fieldArray[i];

          // Each raw array element is rewrapped as a Value of the list's element type before
          // recursing.
          Value fieldElement = typeOf.valueOf(fieldElementObject);

          // Potential to create a large stack
          newAccumulator = raze(parameters, newAccumulator, fieldElement);
        }
      }

      // If the field is FieldAddressable
      if (fieldObject instanceof FieldAddressable && !excludeSubtree && !isIsolatedUi(unwrappedField, parameters.context)) {
        FieldAddressable fieldAddressable = (FieldAddressable) fieldObject;
        // traverse each field of the object
        if (!fieldAddressable.isNull()) {
          // Fields are folded in index order, threading the accumulator the same way as list
          // items. An object whose isNull is true contributes nothing.
          int fieldCount = fieldAddressable.size();
          for (int i = 0; i < fieldCount; i++) {
            Value fieldElement = ((FieldAddressable) fieldObject).getValueAtIndex(i);
            newAccumulator = raze(parameters, newAccumulator, fieldElement);
          }
        }
      }
    }

    // If Field matches Filter Apply Post Function
    if (pass) {
      // Unlike the pre step, this uses evalPath and applier rather than preEvalPath and
      // preApplier. It runs after all children, so it can combine their results.
      newAccumulator = applyFunction(parameters.evalPath, parameters.context, newAccumulator, unwrappedField, parameters.applier);
    }
    return newAccumulator;
  }

  /**
   * Calls the function with (accumulator, node) and returns its result as the new accumulator. Any
   * failure other than IssuedException is logged at debug level and the accumulator passed in is
   * returned unchanged, so a failing apply acts as a no-op instead of ending the walk.
   */
  private Value applyFunction(EvalPath evalPath, AppianScriptContext context, Value currentAccumulator, Value unwrappedField, IterationApplier<Evaluable> applierFn) {
    Value accumulatorAfterFunction = currentAccumulator;
    try {
      accumulatorAfterFunction = applierFn.iterate((i, fn) -> {
        Value[] appliedParameters = new Value[] { currentAccumulator, unwrappedField };
        return fn.eval(evalPath.addLoopingFnPosition(i), null, appliedParameters, context);
      });
    } catch (IssuedException e) {
      throw e;
    } catch (Exception e) {
      Evaluable target = applierFn.getTarget();
      String name = target.getName();
      LOG.debug(String.format("%s threw during evaluation %s", name, e.getMessage()));
    }
    return accumulatorAfterFunction;
  }

}
