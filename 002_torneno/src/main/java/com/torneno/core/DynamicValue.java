package com.torneno.core;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ProjectionEvaluable;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.expression.ExpressionEvaluator;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.process.expression.writer.DelayedWriter;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.expression.Writer;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Preconditions;

import org.apache.log4j.Logger;

/**
 * A value whose content is read by evaluating an expression and whose updates are
 * passed to a write function, which registers a delayed writer for the target variable.
 */
public class DynamicValue extends Value{

  private static Logger LOG = Logger.getLogger(DynamicValue.class);
  private final Tree readExpressionTree;
  private final Id writeFunction;
  private final AppianScriptContext context;
  private final Id targetVariable;
  private Value storedValue;

  /**
   * Constructs a new DynamicValue object that contains logic to evaluate itself upon reads and writes.
   * @param readExpressionTree Tree to be evaluated when the value is first read
   * @param writeFunction Id of the function to be called upon updates
   * @param context the AppianScriptContext used for evaluation
   * @param targetVariable the Id of the variable the writer is registered for
   * @param storedValue the current value, or null to evaluate the read expression on first access
   */
  public DynamicValue(Tree readExpressionTree, Id writeFunction, AppianScriptContext context, Id targetVariable, Value storedValue) {
    // Placeholder type and value; the real ones come from the stored value
    super(Type.VARIANT, Type.VARIANT.blankOf());
    // Nesting is rejected here. getStoredValue and update reject or unwrap it too, so the store
    // holds a plain value.
    Preconditions.checkArgument(!(storedValue instanceof DynamicValue), "stored value cannot be itself a dynamic value");

    this.readExpressionTree = readExpressionTree;
    this.writeFunction = writeFunction;
    this.context = context;
    this.storedValue = storedValue;
    this.targetVariable = targetVariable;
  }

  /**
   * Returns the variable Id of this dynamic 
   */
  public Id getTargetVariable() {
    return targetVariable;
  }

  public Value getSnapshotOfValue() {
    return getStoredValue();
  }

  @Override
  public Type getType() {
    return getStoredValue().getType();
  }

  @Override
  public Object getValue() {
    return getStoredValue().getValue();
  }

  private Value getStoredValue() {
    // The read expression is evaluated lazily on first access and the result is cached. Later
    // reads and updates reuse it without re-evaluating.
    if (storedValue == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Getting Value for DynamicValue: " + readExpressionTree);
      }

      // Evaluate the read expression on first access
      Value readValue;
      try {
        EvalPath evalPath = EvalPath.init();
        // Each evaluation starts from a fresh EvalPath.
        readValue = (Value) readExpressionTree.eval(evalPath, context).dereference();
      } catch (Exception e) {
        // Any failure, including in dereference or the cast, becomes a BindRuntimeException naming
        // the target variable.
        throw new BindRuntimeException(e, ErrorCode.BIND_FAILED_TO_EVALUATE_GET, this.targetVariable.toString(), e.getMessage());
      }

      // A read expression that yields another bound value is rejected.
      if (readValue instanceof DynamicValue) {
        throw new BindRuntimeException(ErrorCode.BIND_FAILED_RESULT_OF_GET_IS_BOUND_VARIABLE, this.targetVariable.toString());
      }
      this.storedValue = readValue;
    }

    return storedValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Value dereference() {
    // Returns this, not the stored value, so the binding survives dereferencing. Type and content
    // still come from the store.
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Value dereferenceNoNullCast() {
    return this;
  }

  @Override
  public Value select(Value[] indices, Session session) throws InvalidTypeException {
    return getStoredValue().select(indices, session);
  }

  private boolean useIndex(Evaluable evaluable) {
    // A write function expecting two arguments also receives the update indices
    if (evaluable instanceof ProjectionEvaluable) {
      ProjectionEvaluable projEvaluable = (ProjectionEvaluable) evaluable;
      // A two-argument write function gets the updated value and the list of update indices. Any
      // other evaluable gets only the value.
      return projEvaluable.expecting() == 2;
    }
    return false;
  }

  @Override
  public Value update(Session session, Value updateValue, Value[] indices) throws InvalidTypeException {

    // Apply the update to the underlying store value; it is kept once a writer is registered
    Value updatedValue = getStoredValue().update(session, updateValue, indices);
    // Unwrap so that the store never holds a DynamicValue.
    if (updatedValue instanceof DynamicValue) {
      updatedValue = ((DynamicValue) updatedValue).getStoredValue();
    }
    Evaluable<?> evaluable = DefaultEvaluable.resolve(writeFunction, context);

    Value writerValue;
    try {
      if (useIndex(evaluable)) {
        // Null indices are passed on as an empty list.
        int length = indices == null ? 0 : indices.length;
        Variant[] indicesVar = new Variant[length];
        for (int i = 0; i < length; i++) {
          indicesVar[i] = new Variant(indices[i]);
        }

        writerValue = evaluable.eval(EvalPath.init(), null, new Value[] { updatedValue, Type.LIST_OF_VARIANT.valueOf(indicesVar) }, context);
      } else {
        writerValue = evaluable.eval(EvalPath.init(), null, new Value[] { updatedValue },  context);
      }
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e, ErrorCode.BIND_FAILED_TO_EVALUATE_SET_REFERENCE, targetVariable, e.getMessage());
    }

    try {
      DelayedWriteValue delayedExecutionValue;
      // The write function must yield either a DelayedWriteValue or a DelayedWriter record. For a
      // record, its "name" expression is resolved and evaluated with its "parameters", and that
      // result must itself be a DelayedWriteValue.
      if (writerValue instanceof DelayedWriteValue) {
        delayedExecutionValue = (DelayedWriteValue) writerValue;
      } else if (writerValue.getLongType().equals(DelayedWriter.getTypeId())) {
        Record writerRecord = (Record) writerValue.getValue();
        String writerExpression = (String) writerRecord.get("name");
        Evaluable delayedExecutionEvaluable;
        try {
          delayedExecutionEvaluable = ExpressionEvaluator.getInstance().resolve(writerExpression);
        } catch (Exception e) {
          throw new IllegalArgumentException("Invalid Writer Object", e);
        }
        Value[] parameters = (Value[]) writerRecord.get("parameters");
        Value delayedEvaluationValue = delayedExecutionEvaluable.eval(EvalPath.init(), null, parameters, context);
        if (delayedEvaluationValue instanceof DelayedWriteValue) {
          delayedExecutionValue = (DelayedWriteValue) delayedEvaluationValue;
        } else {
          throw new IllegalArgumentException("Require Writer Object");
        }
      } else {
        throw new IllegalArgumentException("Require Writer Object");
      }

      Writer writer = delayedExecutionValue.getWriter();
      // The writer is only registered for the target variable here. The actual write happens later
      // through the delayed execution context.
      context.getDelayedExecutionContext().registerDelayedWriter(targetVariable, writer);
      storedValue = updatedValue;

      // The new instance shares the read expression, write function and context, and starts with
      // the updated store, so it does not re-evaluate on read.
      return new DynamicValue(readExpressionTree, writeFunction, context, targetVariable, storedValue);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }

  }
}
