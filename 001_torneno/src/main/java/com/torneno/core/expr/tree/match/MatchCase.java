package com.torneno.core.expr.tree.match;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

/**
 * Represents a single "when" and "then" pairing in the match function. Each MatchCase represents a single case,
 * using the given MatchCaseType type. The when parameter is not evaluated until evalWhen() is called, and the then
 * parameter is not evaluated until evalThen() is called.
 */
public final class MatchCase {

  /**
   * These are 0-based argument positions. They extend EvalPath so that each when and then
   * evaluates at its own path.
   */
  private final int whenIndex;
  private final int thenIndex;
  private final MatchCaseType type;
  private final Tree when;
  private final Tree then;

  /**
   * Creates a new MatchCase pairing with the given MatchCaseType and uses the pass-in Trees as the when/then
   * conditions during matching and evaluating
   * @param type MatchCaseType enumeration for the type of Match the function should attempt (Such as a
   * BooleanCondition, implying we should evaluate when to a boolean and check if it is true)
   * @param when
   * @param whenIndex
   * @param then
   * @param thenIndex
   */
  public MatchCase(MatchCaseType type, Tree when, int whenIndex, Tree then, int thenIndex) {
    this.whenIndex = whenIndex;
    this.type = type;
    this.when = when;
    this.then = then;
    this.thenIndex = thenIndex;
  }

  /**
   * @return MatchCaseType enumeration of the MatchCase, such as MatchCaseType.VALUE_EQUALITY or
   * MatchCaseType.BOOLEAN_CONDITION.
   */
  public MatchCaseType getType() {
    return type;
  }

  /**
   * Returns the argument position in the when parameter to indicate where this MatchCase
   * resides within the passed in arguments
   * @return 0-based index of the when parameter for this MatchCase
   */
  public int getWhenIndex() {
    return whenIndex;
  }

  /**
   * @return Tree of the when parameter passed to the MatchCase. Expected to be evaluated during matching.
   */
  public Tree getWhen() {
    return when;
  }

  /**
   * Evaluates the when parameter with the passed in context and evaluation path, using the given MatchCase's index
   * as the supplied evaluation path
   * @param evalPath
   * @param context
   * @return the value as a result of evaluating the MatchCase's when tree, devariated if known to be an any value
   * @throws ScriptException
   */
  public Value evalWhen(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // The result is dereferenced and devariated so that matching sees the underlying value rather
    // than a reference or variant wrapper.
    EvalPath updatedEvalPath = evalPath.addPosition(whenIndex);
    return Devariant.devariant(when.eval(updatedEvalPath, context).dereference());
  }

  /**
   * @return Tree of the then parameter passed to the MatchCase. May be evaluated during matching if the
   * when parameter met the conditions of the type of match.
   */
  public Tree getThen() {
    return then;
  }

  /**
   * This is the 0-based position of the then argument. Several cases share it when multiple whens
   * precede one then.
   */
  public int getThenIndex() {
    return thenIndex;
  }

  /**
   * Evaluates the then parameter with the passed in context and evaluation path, using the given MatchCase's
   * index as the supplied evaluation path
   * @param evalPath
   * @param context
   * @return the value as a result of evaluating the MatchCase's then tree
   * @throws ScriptException
   */
  public Value evalThen(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    EvalPath updatedEvalPath = evalPath.addPosition(thenIndex);
    // The result is dereferenced but, unlike evalWhen, it is not devariated.
    return then.eval(updatedEvalPath, context).dereference();
  }

}
