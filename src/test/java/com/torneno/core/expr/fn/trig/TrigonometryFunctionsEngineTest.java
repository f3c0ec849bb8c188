/*
 * Checks cosine and degree conversion through the script engine, and that acos outside its domain
 * fails with a message naming the function.
 */
package com.torneno.core.expr.fn.trig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class TrigonometryFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void computesAnglesAndCosines() throws Exception {
    assertEquals(1.0, eval("cos(0)"));
    // pi() radians are half a turn, which gives 180 degrees.
    assertEquals(180.0, eval("degrees(pi())"));
  }

  @Test
  public void arcCosineOutsideItsDomainIsTheFunctionsError() {
    try {
      // 2 lies outside the acos domain of -1 to 1.
      eval("acos(2)");
      fail("acos(2) must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'acos'"));
    }
  }
}
