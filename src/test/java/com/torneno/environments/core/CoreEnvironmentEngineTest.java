/*
 * Builds an expression environment from default settings, executor, log and metrics parts and
 * wraps it in a top-level context. It then evaluates a concatenation with arithmetic in it, and
 * checks that the context hands back that same environment object.
 */
package com.torneno.environments.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

import javax.script.ScriptEngineManager;

import org.junit.Test;

public class CoreEnvironmentEngineTest {

  @Test
  public void expressionEvaluatesInTheCoreEnvironment() throws Exception {
    AppianScriptEngine engine = (AppianScriptEngine) new ScriptEngineManager()
        .getEngineByName(new AppianScriptEngineFactory().getNames().get(0));
    ExpressionEnvironment core = ExpressionEnvironmentBuilder.init(new DefaultExpressionEnvironment())
        .setSettingsProvider(new DefaultSettingsProvider())
        .setExecutorProvider(new SingleThreadedExecutorProvider())
        .setLogRecorder(new DefaultLogRecorder())
        .setReevaluationMetrics(new DefaultReevaluationMetrics())
        .build();
    AppianScriptContext context = AppianScriptContextBuilder.init().expressionEnvironment(core).buildTop();

    // (1 + 2) is evaluated first to 3, and & then joins "a", "b" and 3 as text into "ab3".
    assertEquals("ab3", engine.eval("\"a\" & \"b\" & (1 + 2)", context).getValue());
    // assertSame checks identity: the context must keep the exact environment it was given, not a
    // copy.
    assertSame(core, context.getExpressionEnvironment());
  }
}
