/*
 * Round-trips values of the expression language through externalize and internalize, using a
 * script engine looked up by name, and checks both internalize's fallback and its error for text
 * that was never externalized. Each test evaluates an expression string and unwraps the returned
 * Value.
 */
package com.torneno.core.expr.fn.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class ExternalizeEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appian");

  /**
   * Casts the engine's result to Value and returns the Java object inside it, so assertions
   * compare plain arrays and strings.
   */
  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void valuesSurviveExternalizing() throws Exception {
    assertArrayEquals(new Integer[] {1, 2, 3}, (Object[]) eval("internalize(externalize({1, 2, 3}))"));
    assertEquals("a b", eval("internalize(externalize(\"a b\"))"));
    assertEquals("x", eval("tostring(internalize(externalize({a: 1, b: \"x\"})).b)"));
    // "zz" is not externalized data, so the second argument comes back instead of an error.
    assertEquals("fallback", eval("internalize(\"zz\", \"fallback\")"));
  }

  @Test
  public void textThatIsNoExternalizedDataIsTheFunctionsError() {
    try {
      eval("internalize(\"zz\")");
      fail("text that is no externalized data must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Cannot internalize data"));
    }
  }
}
