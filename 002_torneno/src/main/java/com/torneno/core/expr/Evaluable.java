package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;

/**
 * An object that can be executed as part of a larger expression, or 'script'.
 * Currently implemented by:
 * <ul>
 * <li> {@link com.torneno.core.expr.portable.fn.Function} </li>
 * <li> {@link com.torneno.core.expr.fn.Script} </li>
 * </ul>
 *
 */
public interface Evaluable<T> {
  
  /** get object name */
  public String getName();

  /** set object name */
  public void setName(String name);

  /** does this Evaluable support parameters with keywords? */
  public boolean supportsKeywords();

  /** does this Evaluable support references? */
  public boolean supportsReferences();

  /** 
   * the type of object executed for metrics collection purposes, eg 
   * {@link ReevaluationMetrics.Kind#ANY_FUNCTION} for an arbitrary function.
   */
  public ReevaluationMetrics.Kind getMetricsKind();
  
  /**
   * The name of this item used for metrics collection purposes.
   * This can be distinct from the name as referred to in expressions, 
   * allowing, for example, the original names of functions to be collected,
   * even after {@link Function#setName(String)} has been called.
   * @return a non-<code>null</code> name for this item.
   */
  public String getMetricsName();

  /**
   * @see Evaluable#eval(EvalPath, String[], TypedValue[], ServiceContext, ExpressionEvaluationContext, ServiceMatch, AppianScriptContext).
   */
  public com.torneno.core.expr.portable.Value<T> eval(EvalPath evalPath, String[] keys, Value[] values, AppianScriptContext appianScriptContext) throws ScriptException;
  

  /**
   * @param keys Key names in the keyalongside each key in {@code values[]}; a null or empty string signifies a positional value.  
   * Note: {@code keys} may be null if all keys are positional, but otherwise its length must equal {@code values.length}.
   * @param values the actual values to use in evaluation; must have length equal to {@code keys.length}. These are assumed to be immutable. 
   * @param serviceContext Services Session to use for Service Invocation
   * @param expressionEvaluationContext Expresion Evaluation Context to use for Expresion Evaluation
   * @param evalPath EvalPath with which to create EvalPathElement for this evaluation.  Nullable.  A new 
   * eval path with be created from Executable's name and {@code Script} will no longer accept {@code null}.
   * @param appianScriptContext Appian script context
   * @return the result of the evaluation as a {@link TypedValue} 
   * @throws Exception .
   */
  public TypedValue eval(EvalPath evalPath, String[] names, TypedValue[] values, ServiceContext serviceContext, ExpressionEvaluationContext expressionEvaluationContext, ServiceMatch serviceBeingInvoked, AppianScriptContext appianScriptContext) throws Exception;

  /**
   * Whether this Executable is deterministic, i.e. whether it can be cached.
   * <p>
   * A function should be deterministic if it, and its contained expressions, is
   * "pure", in the functional sense, i.e.:
   * <ol>
   * <li>
   * it does not depend on "hidden inputs" such as the current time or the
   * imported machine state, etc., and</li>
   * <li>
   * it does not modify any value passed to it as an argument.</li>
   * </ol>
   * These conditions, particularly the second, are hard to determine
   * programmatically, so this must reflect the authors intuition about the
   * function. To pass this condition:
   * <ol>
   * <li>
   * any use of parameter should consider whether it <i>may</i> be evaluated
   * lazily;</li>
   * <li>
   * novel uses of parameter data should be carefully reviewed;</li>
   * <li>eagerly computed values from context should consider whether they
   * <i>may</i> be stale.</li>
   * </ol>
   * 
   * @return whether this Executable is deterministic
   */
  public boolean isCacheable();

  /**
   * Used for determining the structure of a {@link Parse}.
   * Used, for example, for generating type annotations.
   * 
   * @param keys 
   *          The keys for the bound values.
   * @param structures 
   *          The structures of the bound values.
   * @return a structure that describes the values that the expression will yield according to the bindings.
   * @throws ScriptException 
   */
  public Structure analyze(StructureBindings bindings, String[] keys, Structure... structures) throws ScriptException;

  /**
   * Similar to {@link #analyze(StructureBindings, String[], Structure[])} except for the case when we are analyzing within
   * a context where we explicitly want a Structure that we can compute the literal for later -- usually for SAIL design.
   * In this scenario "!this!" expressions in scriptlets and sail properties are analyzed differently in the context of their rule
   * input. In particular, contextual data may not be fixed in a given rule input when they appear in view properties whose
   * scope might narrow or widen based on the surfaces we are rendering on (e.g. within a grid component).
   * @param bindings - Structure bindings to use during analysis (includes rule input struture annotations)
   * @param keys - The keys for the bound values.
   * @param structures - The structures of the bound values.
   * @return literal StructureValue for the expression being analyzed containing the structure
   */
  public StructureValue analyzeLiteral(StructureBindings bindings, String[] keys, Structure... structures) throws ScriptException;

  /**
   * Used for finding all the data bindings referenced by an expression. For example, converting "todo + myurl" into two separate paths, todo and myurl
   * 
   * @param keys
   *          The keys for the data need to discover.
   * @param trees
   *          The parse trees we are discovering from.
   * @throws ScriptException
   */
  public void discover(DiscoveryBindings bindings, String[] keys, Tree... trees) throws ScriptException;
  
  /** true iff this code should be hidden from a user trace */
  public boolean hideFromTrace();

}
