package com.torneno.core.expr.fn.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class ConditionalAggregateEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appian");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void sumsAndCountsTheItemsMatchingTheCriteria() throws Exception {
    assertEquals(15.0, eval("sumif({1, 5, 10}, \">4\")"));
    assertEquals(2, eval("countif({1, 5, 10}, \">4\")"));
  }

  @Test
  public void nullCriteriaIsTheFunctionsError() {
    try {
      eval("sumif({1, 5}, null)");
      fail("null criteria must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("A null parameter has been passed"));
    }
  }
}
