package com.torneno.core.expr.fn.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class CurrencyFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void formatsAmounts() throws Exception {
    assertEquals("1,234.57", eval("fixed(1234.567, 2)"));
    assertEquals("$1,234.50", eval("dollar(1234.5)"));
  }

  @Test
  public void tooManyArgumentsIsTheFixedError() {
    try {
      eval("fixed(1, 2, 3, 4)");
      fail("fixed with four arguments must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'fixed'"));
    }
  }
}
