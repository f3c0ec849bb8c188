package com.torneno.core.expr.fn.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class ConversionFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void convertsTextToNumbers() throws Exception {
    assertEquals(12, eval("tointeger(\"12\")"));
    assertEquals(1.5, eval("todecimal(\"1.5\")"));
  }

  @Test
  public void missingTargetTypeIsTheConvertError() {
    try {
      eval("convert(1, \"string\")");
      fail("convert without all its arguments must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'convert'"));
    }
  }
}
