/*
 * Exposes an expression language through the javax.script engine API and through overloads that
 * take the package's own script context. Every eval, analyze and discover method first compiles
 * the script into a Parse and then calls the matching method on that Parse. The private overloads
 * choose one of two paths. In TRANSFORM_TO_STORED mode the text and any defined ids go to
 * ParseFactory. In NO_TRANSFORM mode the text is lexed with Lexer.lexWithoutEvo first, and
 * Expression inputs always take this path. Checked ScriptExceptions from compilation are rethrown
 * as UncheckedScriptException, so the compile methods declare no checked exceptions.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Set;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;

/**
 * Implements both the javax.script Compilable and the package's own Compilable, so one object
 * serves javax.script callers and the context-taking overloads below.
 */
public class AppianScriptEngine extends AbstractScriptEngine implements Compilable, com.torneno.core.expr.Compilable {
  
  private AppianScriptEngineFactory factory;
  private static final boolean DEFAULT_MEASURE = true;
  /**
   * Created at class initialization with its own new factory, whereas engines from getScriptEngine
   * are separate instances that share the factory that made them.
   */
  private static final AppianScriptEngine engine = new AppianScriptEngine();

  /**
   * The engine shared by callers that evaluate without javax.script; context and environment
   * always arrive as arguments.
   */
  public static AppianScriptEngine get() {
    return engine;
  }

  public AppianScriptEngine(AppianScriptEngineFactory factory) {
    this.factory = factory;
  }
  
  public AppianScriptEngine() {
    this(new AppianScriptEngineFactory());
  }

  @Override
  public Bindings createBindings() {
    return new SimpleBindings();
  }
  
  @Override
  public Value eval(String script, ScriptContext context) {
    // Goes through compile(String), so a syntax error arrives as UncheckedScriptException rather
    // than as a checked javax.script exception.
    return compile(script).eval(context);
  }
  
  public <T> Value<T> eval(String script, AppianScriptContext context) throws ScriptException {
    // Measurement is on here, the same value DEFAULT_MEASURE holds.
    return compile(script).eval(context, true);
  }
  
  public <T> Value<T> eval(String script, AppianScriptContext context, boolean measure, boolean extern) throws ScriptException {
    return compile(script).eval(context, measure, extern);
  }

  @Override
  public Value eval(Reader reader, ScriptContext context) {
    // The reader is read to its end and closed before compiling, so it cannot be read again
    // afterwards.
    return eval(readerToString(reader), context);
  }
  
  public <T> Value<T> eval(Reader reader, AppianScriptContext context) throws ScriptException {
    return eval(readerToString(reader), context);
  }
  
  public Structure analyze(String script, StructureBindings bindings) throws ScriptException {
    Parse parse = compile(script);
    return parse.analyze(bindings); 
  }
  
  public void discover(String script, DiscoveryBindings bindings) throws ScriptException {
    Parse parse = compile(script);
    parse.discover(bindings); 
  }
  

  public <T> Value<T> eval(final String script, final AppianScriptContext context,
      EvaluationResultHandler evaluationResultHandler) throws ScriptException {
    // The context's expression environment is used to compile, in TRANSFORM_TO_STORED mode with no
    // defined ids, and the same context then drives evaluation with the given result handler.
    return compile(script, context.getExpressionEnvironment())
        .eval(context, true, evaluationResultHandler);
  }

  public <T> Value<T> eval(final String script, final AppianScriptContext context, EvalPath evalPath)
      throws ScriptException {
    return compile(script, context.getExpressionEnvironment()).eval(evalPath, context);
  }

  public <T> Value<T> eval(final Expression script, final AppianScriptContext context) throws ScriptException {
    return compile(script, context.getExpressionEnvironment())
        .eval(context, DEFAULT_MEASURE);
  }

  public <T> Value<T> eval(final String script, final AppianScriptContext context, final boolean measure,
      final boolean extern, CompileMode compileMode) throws ScriptException {
    // Unlike the other context overloads, here the caller picks the compile mode, and the defined
    // ids are always empty.
    return compile(script, Collections.emptySet(), compileMode, context.getExpressionEnvironment())
        .eval(context, measure, extern);
  }

  public <T> Value<T> eval(final String script, EvalPath evalPath, final AppianScriptContext context,
      final boolean measure, final boolean extern) throws ScriptException {
    return compile(script, context.getExpressionEnvironment())
        .eval(evalPath, context, measure, extern);
  }

  public void discover(String script, DiscoveryBindings bindings, Set<Id> definedIds) throws ScriptException {
    // The defined ids go to ParseFactory in TRANSFORM_TO_STORED mode, with a new default
    // environment rather than one taken from a context.
    compile(script, definedIds).discover(bindings);
  }

  /**
   * Expression input always compiles with NO_TRANSFORM, whereas the String overloads default to
   * TRANSFORM_TO_STORED.
   */
  public void discover(Expression expression, DiscoveryBindings bindings, Set<Id> definedIds) throws ScriptException {
    compile(expression, new DefaultExpressionEnvironment(), definedIds).discover(bindings);
  }

  public void discover(String script, DiscoveryBindings bindings, Set<Id> definedIds, CompileMode compileMode) throws ScriptException {
    compile(script, definedIds, compileMode).discover(bindings);
  }

  @Override
  public AppianScriptEngineFactory getFactory() {
    return factory;
  }
  
  /**
   * Reads the whole reader in 1024-char chunks and closes it when reading ends. An
   * IOException is rethrown as UncheckedScriptException.
   */
  private String readerToString(Reader reader) {
      try {
          StringBuilder fileData = new StringBuilder(1024);
          // Closing the BufferedReader wrapper in the finally block also closes the caller's
          // reader, whether reading stops at -1 or with an exception.
          reader = new BufferedReader(reader);
          char[] buf = new char[1024];
          int numRead = 0;
          try {
              while ((numRead = reader.read(buf)) != -1) {
                  fileData.append(buf, 0, numRead);
              }
          } finally {
              reader.close();
          }
          return fileData.toString();
      } catch (IOException e) {
        throw new UncheckedScriptException(e);
      }
  }

  @Override
  public Parse compile(String script) {
    try {
      // Unlike the private overloads, this one passes the engine itself to ParseFactory and takes
      // no environment, no defined ids and no mode.
      return ParseFactory.create(this, script);
    } catch (ScriptException e) {
      throw new UncheckedScriptException(e);
    }
  }
  
  @Override
  public Parse compile(Reader script) {
    return compile(readerToString(script));
  }


  public Parse compile(String script, ExpressionEnvironment expressionEnvironment) {
    return compile(script, Collections.emptySet(), CompileMode.TRANSFORM_TO_STORED, expressionEnvironment);
  }

  /**
   * Uses NO_TRANSFORM with no defined ids and a new DefaultExpressionEnvironment.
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
    // The expression renders its evaluable text against the same environment that the parse is
    // then built with, and a null expression is passed on as a null script.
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
      // A null compileMode throws NullPointerException at this switch, outside the catch. Only
      // TRANSFORM_TO_STORED passes definedIds on, because NO_TRANSFORM builds the parse from the
      // lexed tokens and the environment alone, so ids supplied with that mode have no effect.
      switch (compileMode) {
        case TRANSFORM_TO_STORED:
          return ParseFactory.create(script, definedIds, expressionEnvironment);
        case NO_TRANSFORM:
        default:
          return ParseFactory.create(Lexer.lexWithoutEvo(script), expressionEnvironment);
      }
    } catch (ScriptException e) {
      // Wrap the checked exception so compile() can stay unchecked
      throw new UncheckedScriptException(e);
    }
  }

  /**
   * Chooses which ParseFactory path the private compile takes. The String overloads that take an
   * environment or defined ids default to TRANSFORM_TO_STORED, and the Expression overloads and
   * compileInternal use NO_TRANSFORM.
   */
  public enum CompileMode {
    TRANSFORM_TO_STORED, NO_TRANSFORM
  }

}
