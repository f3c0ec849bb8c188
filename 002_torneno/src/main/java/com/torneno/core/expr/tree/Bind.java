/*
 * Implements bind, which pairs an unevaluated read expression with an evaluated writer reference
 * in a DynamicValue. Only evalAndAllowBind produces a result; eval0 and eval with pre-evaluated
 * arguments both throw, so bind works only where the caller takes that path. lift wraps the node
 * in a LiftedBind, and defer0 rebuilds it with a lexical path and context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.DynamicValue;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedBind;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * The bind(read, write) function: produces a dynamic value from a read expression and a writer reference.
 */
public final class Bind extends SpecialFunction {
  public static final String FN_NAME = "bind";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public Bind() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Bind(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Bind(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
    TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Bind defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Bind(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // Ordinary evaluation always fails with this error code; a result is only possible through
    // evalAndAllowBind.
    throw new ExpressionRuntimeException(ErrorCode.BIND_ONLY_ALLOWED_IN_LOAD_FUNCTION);
  }

  @Override
  public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext, Id targetVariable,
      Tree[] body) throws ScriptException {
    // The let-binding context is not used; only the target variable is passed on into the
    // DynamicValue.
    return evalInner(evalPath, context, body, targetVariable);
  }

  private Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] body, Id targetVariable) throws ScriptException {
    // Metrics are stopped in the finally block, so a start is matched by a stop even when argument
    // checks throw.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    try {
      // Requires exactly two arguments. For example, three arguments fail here with "passed 3."
      if (body.length != 2) {
        throw new ParseTreeException("Invalid number of parameters, function '" +
                FN_NAME + "' requires exactly 2 parameters (read, write), passed " +
                body.length + ".").inFunction(new Id(FN_NAME));
      }
      // The read expression tree is what's needed to re-evaluate later
      Tree readExpressionTree = body[0];

      // The write expression tree must evaluate to a reference to a rule or function.
      Tree writeFunctionTree = body[1];
      // Only the writer is evaluated now, and dereferenced so that a value holding a reference is
      // unwrapped before the type check.
      Value<Id> writeFunction = writeFunctionTree.eval(evalPath, context).dereference();
      // Rejects a null result, a null value, or any type other than ID_REFERENCE.
      if (writeFunction == null || writeFunction.isNull() || !Type.ID_REFERENCE.equals(writeFunction.getType())) {
        throw new ParseTreeException("Invalid parameter: the parameter given as the 'set' parameter to the function '" + FN_NAME +
          "' must not be null and must be a reference to a rule or function that returns Writer.").inFunction(new Id(FN_NAME));
      }
      // Stores the read tree unevaluated, together with the current context and target variable,
      // so the DynamicValue can evaluate it later.
      return new DynamicValue(readExpressionTree, writeFunction.getValue(), context, targetVariable, null);
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Pre-evaluated arguments would lose the read expression tree, so this route always throws.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters")
      .inFunction(new Id(FN_NAME));
  }

  @Override protected LiftedTree lift(LiftedTree[] body, final Id withBindingId, final Id loadBindingId) {
    return new LiftedBind(this, body, withBindingId, loadBindingId);
  }
}
