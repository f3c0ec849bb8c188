package com.torneno.core.expr.fn.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;
import com.torneno.type.AppianTypeLong;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class TypeInfoFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appian");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void typeofGivesTheTypeIdAndIsnullTellsNulls() throws Exception {
    assertEquals(AppianTypeLong.INTEGER.intValue(), eval("typeof(12)"));
    assertEquals(AppianTypeLong.STRING.intValue(), eval("typeof(\"a\")"));
    assertEquals(1, eval("isnull(null)"));
    assertEquals(0, eval("isnull(\"a\")"));
  }

  @Test
  public void typeofWithoutArgumentIsTheFunctionsError() {
    try {
      eval("typeof()");
      fail("typeof without its argument must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Too few parameters"));
    }
  }
}
