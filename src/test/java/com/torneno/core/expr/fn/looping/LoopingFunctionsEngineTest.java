package com.torneno.core.expr.fn.looping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class LoopingFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void appliesAndReducesOverAList() throws Exception {
    assertArrayEquals(new String[] {"A", "B"}, (Object[]) eval("apply(fn!upper, {\"a\", \"b\"})"));
    assertEquals(6.0, eval("reduce(fn!sum, 0, {1, 2, 3})"));
  }

  @Test
  public void missingListIsTheFunctionsError() {
    try {
      eval("apply(fn!upper)");
      fail("apply without its list must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'apply'"));
    }
  }
}
