/*
 * Turns script text or Expression objects into Parse objects and evaluates, analyzes or discovers
 * through them. Every public entry point ends in one private compile that picks a path by
 * CompileMode: TRANSFORM_TO_STORED hands the text and defined ids to ParseFactory, while
 * NO_TRANSFORM lexes it with Lexer.lexWithoutEvo first and drops the defined ids. The eval
 * overloads compile against the context's expression environment, while analyze and the string
 * discover overloads use a fresh default one. get() returns one shared instance, and compile
 * errors surface as UncheckedScriptException.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import java.util.Collections;
import java.util.Set;

public class AppianScriptEngine implements Compilable {
  private static final AppianScriptEngine engine = new AppianScriptEngine();
  /**
   * Used by the eval overloads that take no measure flag, so those run with measuring on.
   */
  private static final boolean DEFAULT_MEASURE = true;

  // A single statically allocated engine is handed out to every caller
  public static AppianScriptEngine get() {
    return engine;
  }

  protected AppianScriptEngine() {
  }

  /**
   * Evaluate a standard script. Handled by lexing then parsing then evaluating.
   * @throws ScriptException
   */
  public <T> Value<T> eval(final String script, final AppianScriptContext context,
      EvaluationResultHandler evaluationResultHandler) throws ScriptException {
    // Run script and return
    return compile(script, context.getExpressionEnvironment())
        .eval(context, true, evaluationResultHandler);
  }

  /**
   * Compiles in TRANSFORM_TO_STORED mode and passes the eval path to Parse.eval without a measure
   * flag.
   */
  public <T> Value<T> eval(final String script, final AppianScriptContext context, EvalPath evalPath)
      throws ScriptException {
    return compile(script, context.getExpressionEnvironment()).eval(evalPath, context);
  }

  public <T> Value<T> eval(final String script, final AppianScriptContext context) throws ScriptException {
    return compile(script, context.getExpressionEnvironment()).eval(context, DEFAULT_MEASURE);
  }

  /**
   * An Expression goes through compile(Expression, ExpressionEnvironment), which uses
   * NO_TRANSFORM, unlike the string overloads around it that use TRANSFORM_TO_STORED.
   */
  public <T> Value<T> eval(final Expression script, final AppianScriptContext context) throws ScriptException {
    return compile(script, context.getExpressionEnvironment())
        .eval(context, DEFAULT_MEASURE);
  }

  public <T> Value<T> eval(final String script, final AppianScriptContext context, final boolean measure,
      final boolean extern) throws ScriptException {
    return compile(script, context.getExpressionEnvironment())
        .eval(context, measure, extern);
  }

  /**
   * The only eval overload where the caller chooses the compile mode; it passes no defined ids.
   */
  public <T> Value<T> eval(final String script, final AppianScriptContext context, final boolean measure,
      final boolean extern, CompileMode compileMode) throws ScriptException {
    return compile(script, Collections.emptySet(), compileMode, context.getExpressionEnvironment())
        .eval(context, measure, extern);
  }

  /**
   * Evaluate a standard script
   * @throws ScriptException
   */
  public <T> Value<T> eval(final String script, EvalPath evalPath, final AppianScriptContext context,
      final boolean measure, final boolean extern) throws ScriptException {
    // Run script and return
    return compile(script, context.getExpressionEnvironment())
        .eval(evalPath, context, measure, extern);
  }

  /**
   * Uses the one-argument compile, so parsing is in TRANSFORM_TO_STORED mode with a default
   * environment rather than any context's.
   */
  public Structure analyze(final String script, final StructureBindings bindings) throws ScriptException {
    // Parse script as an evaluable
    return compile(script).analyze(bindings);
  }

  public void discover(String script, DiscoveryBindings bindings) throws ScriptException {
    this.discover(script, bindings, Collections.emptySet());
  }

  public void discover(String script, DiscoveryBindings bindings, Set<Id> definedIds) throws ScriptException {
    compile(script, definedIds).discover(bindings);
  }

  /**
   * One fresh default environment serves both for rendering the expression to text and for parsing
   * that text.
   */
  public void discover(Expression expression, DiscoveryBindings bindings, Set<Id> definedIds) throws ScriptException {
    compile(expression, new DefaultExpressionEnvironment(), definedIds).discover(bindings);
  }

  public void discover(String script, DiscoveryBindings bindings, Set<Id> definedIds, CompileMode compileMode) throws ScriptException {
    compile(script, definedIds, compileMode).discover(bindings);
  }

  @Override
  public Parse compile(String script) {
    return compile(script, Collections.emptySet(), CompileMode.TRANSFORM_TO_STORED);
  }

  public Parse compile(String script, ExpressionEnvironment expressionEnvironment) {
    return compile(script, Collections.emptySet(), CompileMode.TRANSFORM_TO_STORED, expressionEnvironment);
  }

  /**
   * Same as compile(String) except that it uses NO_TRANSFORM mode.
   */
  public Parse compileInternal(String script) {
    return compile(script, Collections.emptySet(), CompileMode.NO_TRANSFORM);
  }

  @Override
  public Parse compile(Expression expression) {
    return compile(expression, new DefaultExpressionEnvironment(), Collections.emptySet());
  }

  public Parse compile(Expression expression, ExpressionEnvironment expressionEnvironment) {
    return compile(expression, expressionEnvironment, Collections.emptySet());
  }

  public Parse compile(Expression expression, ExpressionEnvironment expressionEnvironment, Set<Id> definedIds) {
    // A null expression is not rejected here; it becomes a null script that is passed on to
    // compilation.
    String evaluableExpression = expression == null ? null : expression.getEvaluableExpression(expressionEnvironment);
    return compile(evaluableExpression, definedIds, CompileMode.NO_TRANSFORM, expressionEnvironment);
  }

  private Parse compile(String script, Set<Id> definedIds) {
    return compile(script, definedIds, CompileMode.TRANSFORM_TO_STORED);
  }

  private Parse compile(String script, Set<Id> definedIds, CompileMode compileMode) {
    return compile(script, definedIds, compileMode, new DefaultExpressionEnvironment());
  }

  private Parse compile(String script, Set<Id> definedIds, CompileMode compileMode,
      ExpressionEnvironment expressionEnvironment) {
    try {
      // Any mode other than TRANSFORM_TO_STORED falls to the default branch; a null mode throws
      // NullPointerException, as switching on a null enum does.
      switch (compileMode) {
        case TRANSFORM_TO_STORED:
          return ParseFactory.create(script, definedIds, expressionEnvironment);
        case NO_TRANSFORM:
        default:
          // Defined ids are not passed on this branch, so any definedIds given with NO_TRANSFORM
          // have no effect.
          return ParseFactory.create(Lexer.lexWithoutEvo(script), expressionEnvironment);
      }
    } catch (ScriptException e) {
      // Wrap the checked exception so compile() can stay unchecked
      throw new UncheckedScriptException(e);
    }
  }

  public enum CompileMode {
    TRANSFORM_TO_STORED, NO_TRANSFORM
  }
}
