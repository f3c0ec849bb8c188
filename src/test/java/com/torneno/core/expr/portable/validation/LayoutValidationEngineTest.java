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
import org.junit.Before;
import org.junit.Test;

public class LayoutValidationEngineTest {
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();
  private AppianScriptContext context;
  private AppianScriptEngine engine;

  @Before
  public void startEngine() {
    Thunk thunk = new DefaultThunkWithSystemCdts();
    MinimalEvaluationEnvironment.configureWithOverrides(thunk, new DefaultSettingsProvider());
    context = AppianScriptContextBuilder.init()
        .expressionEnvironment(ExpressionEnvironmentBuilder.init(new DefaultExpressionEnvironment())
            .setValidationOverride(new DefaultValidation(null, null, null, null, null))
            .build())
        .buildTop();
    engine = (AppianScriptEngine) new ScriptEngineManager()
        .getEngineByName(new AppianScriptEngineFactory().getNames().get(0));
  }

  @After
  public void restoreEnvironment() {
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void sectionLayout2NestsOnlyWhenAllowed() throws Exception {
    assertEquals("T", engine.eval("'type!SectionLayout2'(label: \"S\", allowNesting: true,"
        + " contents: {'type!SectionLayout2'(label: \"T\")}).contents[1].label", context).getValue());
    try {
      engine.eval("'type!SectionLayout2'(label: \"S\", contents: {'type!SectionLayout2'(label: \"T\")})", context);
      fail("a nested section layout must be refused");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("section layout contains section layout"));
    }
  }
}
