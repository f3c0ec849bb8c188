/*
 * Installs the minimal evaluation environment, evaluates arithmetic, division shown as text and
 * repeat through an engine looked up by the factory's first name, and checks that the global thunk
 * is a MinimalThunk. The environment captured when the test object was made is restored
 * afterwards.
 */
package com.torneno.environments.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.After;
import org.junit.Test;

public class MinimalEnvironmentEngineTest {
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();

  @After
  public void restoreEnvironment() {
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void expressionEvaluatesInTheMinimalEnvironment() throws Exception {
    // This has to run before evaluation so that the engine uses the minimal environment.
    MinimalEvaluationEnvironment.configure();
    ScriptEngine engine = new ScriptEngineManager().getEngineByName(new AppianScriptEngineFactory().getNames().get(0));

    // Multiplication binds tighter: 2 * 3 is 6, then 1 + 6 gives 7.
    assertEquals(7, ((Value<?>) engine.eval("1 + 2 * 3")).getValue());
    // Dividing two integers gives a decimal, so 5 / 2 reads as "2.5", not "2".
    assertEquals("2.5", ((Value<?>) engine.eval("tostring(5 / 2)")).getValue());
    // repeat(3, null) gives an array of three elements, even though each element is null.
    assertEquals(3, ((Object[]) ((Value<?>) engine.eval("repeat(3, null)")).getValue()).length);
    assertTrue(EvaluationEnvironment.getThunk() instanceof MinimalThunk);
  }
}
