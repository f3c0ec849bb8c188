package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import java.util.Set;

public final class ParseFactory {
  private ParseFactory() {
    // utility class
  }

  /**
   * Create Parse using String
   */
  public static Parse create(String script) throws ScriptException {
    return new Parse(script);
  }

  /**
   * Create Parse using String
   */
  public static Parse create(String script, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    return new Parse(script, expressionEnvironment);
  }

  /**
   * Create Parse for the javax.script engine that compiles the script
   */
  public static Parse create(AppianScriptEngine appianScriptEngine, String expression) throws ScriptException {
    return new Parse(appianScriptEngine, expression);
  }

  /**
   * Create Parse using Lex
   */
  public static Parse create(Lex lex) throws ScriptException {
    return new Parse(lex);
  }

  /**
   * Create Parse using Lex
   */
  public static Parse create(Lex lex, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    return new Parse(lex, expressionEnvironment);
  }

  /**
   * Create Parse using String with defined Ids
   */
  public static Parse create(String expression, Set<Id> definedIds) throws ScriptException {
    return new Parse(expression, definedIds);
  }

  /**
   * Create Parse using String with defined Ids
   */
  public static Parse create(String expression, Set<Id> definedIds, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    return new Parse(expression, definedIds, expressionEnvironment);
  }

  /**
   * Create design time Parse using String
   */
  public static Parse createForDesignTime(String script) throws ScriptException {
    // The true flag is what marks this Parse as design time.
    return new Parse(script, true);
  }

  /**
   * Create Parse using Parse Tree
   */
  public static Parse create(Tree parseTree) {
    // Building from a Tree declares no ScriptException, unlike the String and Lex overloads.
    return new Parse(parseTree);
  }

  /**
   * Create Parse using Parse Tree
   */
  public static Parse create(Tree parseTree, ExpressionEnvironment expressionEnvironment) {
    return new Parse(parseTree, expressionEnvironment);
  }

  /**
   * Create Parse using an Expression. 
   */
  public static Parse create(Expression script) throws ScriptException {
    // The evaluable form of the expression is lexed with Lexer.lexWithoutEvo, then parsed from
    // that Lex.
    Lex lex = Lexer.lexWithoutEvo(script.getEvaluableExpression());
    return new Parse(lex);
  }

  /**
   * Create Parse using an Expression. 
   */
  public static Parse create(Expression script, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    // The environment is used twice: first to get the evaluable expression, then again when
    // parsing.
    Lex lex = Lexer.lexWithoutEvo(script.getEvaluableExpression(expressionEnvironment));
    return new Parse(lex, expressionEnvironment);
  }

}
