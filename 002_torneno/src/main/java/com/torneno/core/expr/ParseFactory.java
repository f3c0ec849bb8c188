/*
 * Builds Parse objects from a script, a Lex or a Tree, with or without a script engine, and reads
 * two partial-evaluation settings from configuration.
 */
package com.torneno.core.expr;

import com.torneno.cache.sail.SailConfiguration;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import javax.script.ScriptEngine;

/**
 * A factory for producing a Parse, Parse has logic for evaluating the
 * syntax tree.
 */
public class ParseFactory {

  /**
   * Fetched from configuration on each call, so no value is cached here.
   */
  public static FeatureToggleConfiguration.PartialEvaluationMode getPartialEvaluationMode() {
    FeatureToggleConfiguration config = (FeatureToggleConfiguration) ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    return config.getPartialEvaluationMode();
  }

  /**
   * Read from SailConfiguration on each call rather than cached.
   */
  public static double getPartialEvaluationMaximumMemoryProportion() {
    SailConfiguration config = (SailConfiguration) ConfigurationFactory.getConfiguration(SailConfiguration.class);
    return config.getPartialEvaluationMaximumMemoryProportion();
  }

  public static Parse create(String script) throws ScriptException {
    return new Parse(script);
  }

  /**
   * Same as create(String), except that the result is the Parse returned by lift().
   */
  public static Parse createLifted(String script) throws ScriptException {
    return new Parse(script).lift();
  }

  public static Parse create(Lex lex) throws ScriptException {
    return new Parse(lex);
  }

  public static Parse create(ScriptEngine scriptEngine, Lex lex) throws ScriptException {
    return new Parse(scriptEngine, lex);
  }

  public static Parse create(AppianScriptEngine appianScriptEngine, String expression) throws ScriptException {
    return new Parse(appianScriptEngine, expression);
  }

  /**
   * Engine-aware counterpart of createLifted(String).
   */
  public static Parse createLifted(AppianScriptEngine appianScriptEngine, String expression) throws ScriptException {
    return new Parse(appianScriptEngine, expression).lift();
  }

  /**
   * Convert a script into a Parse that can be used at design-time.
   */
  public static Parse createForDesignTime(String script) throws ScriptException {
    // Differs from create(String) only by the true flag passed to the Parse constructor.
    return new Parse(script, true);
  }

  /**
   * Create a Parse from a Tree.
   */
  public static Parse create(ScriptEngine scriptEngine, Tree parseTree) {
    // Unlike the other creators, this overload declares no checked ScriptException.
    return new Parse(scriptEngine, parseTree);
  }

}
