/*
 * Evaluates expressions on an engine looked up by the name "appianscript", unwraps the resulting
 * Value and compares it with a plain Java value. The expressions cover text to integer and
 * decimal, text to date, lists to text, field reads on dictionaries and maps, and a cast that has
 * no rule.
 */
package com.torneno.core.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

/**
 * The cast functions as a host reaches them: through a javax.script ScriptEngineManager.
 */
public class CastFunctionsEngineTest {

  /**
   * JUnit makes a new test instance for each test method, so each test gets its own engine.
   */
  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    // The cast assumes every evaluation returns a Value.
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  /**
   * A dictionary holds each field as a Variant: this is the value inside.
   */
  private Object evalVariant(String expression) throws Exception {
    // The value is unwrapped twice: the outer Value holds a Variant, and the Variant is itself a
    // Value.
    return ((Value<?>) eval(expression)).getValue();
  }

  @Test
  public void castsTextNumbersDatesListsAndMaps() throws Exception {
    assertEquals(12, eval("tointeger(\"12\")"));
    assertEquals(-7, eval("tointeger(\" -7 \")"));
    assertEquals(1.5, eval("todecimal(\"1.5\")"));
    assertEquals(-0.25, eval("todecimal(\"-0.25\")"));
    // The second decimal point is passed over rather than refused, so "1.2.3" reads as 1.23.
    assertEquals(1.23, eval("todecimal(\"1.2.3\")"));
    // Both sides come from eval, so the dates are compared in the engine's own representation
    // rather than as a Java date.
    assertEquals(eval("date(2020, 1, 15)"), eval("toplaindate(todate(\"1/15/2020\"))"));
    assertEquals(eval("date(1999, 12, 31)"), eval("toplaindate(todate(\"31-12-1999\"))"));
    assertEquals("1; 2; 3", eval("tostring({1, 2, 3})"));
    assertEquals("a; b", eval("tostring({\"a\", \"b\"})"));
    assertEquals("1/15/2020 10:30 AM GMT", eval("tostring(todatetime(\"1/15/2020 10:30 AM\"))"));
    assertEquals("x", evalVariant("a!localVariables(local!d: {a: 1, b: \"x\"}, local!d.b)"));
    // A map field comes back from a single unwrap, while the dictionary field above needed
    // evalVariant.
    assertEquals(2, eval("a!localVariables(local!m: a!map(a: 1, b: 2), local!m.b)"));
  }

  @Test
  public void refusesAValueThatHasNoCastToTheType() {
    try {
      eval("tointeger({a: 1})");
      fail("a dictionary has no cast to a number");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Could not cast from Dictionary to Integer"));
    }
  }
}
