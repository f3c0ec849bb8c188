package com.torneno.core.expr.fn.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class BaseConversionFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void convertsBetweenBases() throws Exception {
    assertEquals("101", eval("dec2bin(5)"));
    assertEquals(255, eval("hex2dec(\"ff\")"));
  }

  @Test
  public void tooManyPlacesIsTheFunctionsError() {
    try {
      eval("dec2bin(1, 40)");
      fail("more places than a number has digits must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Too many places"));
    }
  }
}
