package com.torneno.core.expr.fn.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class CalendarFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void countsWorkingDays() throws Exception {
    assertEquals(5, eval("calworkdays(date(2024, 1, 1), date(2024, 1, 5))"));
    assertEquals(0, eval("calisworkday(date(2024, 1, 6))"));
  }

  @Test
  public void nullStartIsTheFunctionsError() {
    try {
      eval("calworkdays(null, date(2024, 1, 5))");
      fail("a null start must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("null parameter"));
    }
  }
}
