/*
 * Checks that a TextField built through the script engine keeps a valid label position, defaults
 * it to ABOVE when none is given, and refuses an unknown one with the validator's message. The
 * test installs a minimal global environment first. It then builds a top-level context whose
 * expression environment carries a DefaultValidation override, and evaluates all three expressions
 * against that same context. The environment captured when the test object is created is put back
 * afterwards, so later tests in the same JVM see it again.
 */
package com.torneno.core.expr.portable.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.core.DefaultThunkWithSystemCdts;
import com.torneno.environments.core.ExpressionEnvironmentBuilder;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;

import javax.script.ScriptEngineManager;

import org.junit.After;
import org.junit.Test;

public class TextFieldValidationEngineTest {
  /**
   * Captured when the test object is created, before the test replaces the process-wide
   * environment; it is null when nothing was installed yet.
   */
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();

  @After
  public void restoreEnvironment() {
    // A null capture is not written back, so in that case the environment this test installed
    // stays in place.
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void textFieldWithAnInvalidLabelPositionGivesTheValidatorsMessage() throws Exception {
    Thunk thunk = new DefaultThunkWithSystemCdts();
    // Installs the global environment that the engine reads; it has to happen before any eval
    // below.
    MinimalEvaluationEnvironment.configureWithOverrides(thunk, new DefaultSettingsProvider());
    AppianScriptContext context = AppianScriptContextBuilder.init()
        .expressionEnvironment(ExpressionEnvironmentBuilder.init(new DefaultExpressionEnvironment())
            .setValidationOverride(new DefaultValidation(null, null, null, null, null))
            .build())
        .buildTop();
    AppianScriptEngine engine = (AppianScriptEngine) new ScriptEngineManager()
        .getEngineByName(new AppianScriptEngineFactory().getNames().get(0));

    assertEquals("ABOVE",
        engine.eval("'type!TextField'(label: \"Name\", labelPosition: \"ABOVE\").labelPosition", context).getValue());
    // No labelPosition argument is given, yet the value is still ABOVE, so the default is filled
    // in when the field is built.
    assertEquals("ABOVE", engine.eval("'type!TextField'(label: \"Name\").labelPosition", context).getValue());
    try {
      engine.eval("'type!TextField'(label: \"Name\", labelPosition: \"SIDEWAYS\")", context);
      fail("an invalid label position must be refused");
    } catch (Exception e) {
      // The actual message is passed as the assertion text, so a failure shows what the validator
      // really said.
      assertTrue(e.getMessage(), e.getMessage().contains("invalid label position: TextField, Name"));
    }
  }
}
