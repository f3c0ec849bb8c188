package com.torneno.core.expr.fn.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class LogicalFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void negates() throws Exception {
    assertEquals(0, eval("not(true)"));
    assertEquals(1, eval("not(false)"));
  }

  @Test
  public void missingArgumentIsTheFunctionsError() {
    try {
      eval("not()");
      fail("not without its argument must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'not'"));
    }
  }
}
