package com.torneno.core.expr.fn.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class MathFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void sumsAndRounds() throws Exception {
    assertEquals(6.0, eval("sum(1, 2, 3)"));
    assertEquals(2.57, eval("round(2.567, 2)"));
  }

  @Test
  public void stepsCombinationsAndRangesOfNumbers() throws Exception {
    assertEquals(1, eval("gestep(5, 4)"));
    assertEquals(0, eval("gestep(-1)"));
    assertEquals(10.0, eval("combin(5.2, 2.7)"));
    assertEquals(120.0, eval("combin(10, 3.9)"));
    assertArrayEquals(new Integer[] {1, 2, 3, 4, 5}, (Object[]) eval("range(1, 5)"));
    assertArrayEquals(new Integer[] {5}, (Object[]) eval("range(5)"));
  }

  @Test
  public void nullItemsOfANumberListGiveNull() throws Exception {
    assertEquals(3.0, eval("log({8, null}, 2)[1]"));
    assertEquals(1, eval("isnull(log({8, null}, 2)[2])"));
    assertEquals(4.0, eval("rounddown({4, null}, 1)[1]"));
    assertEquals(1, eval("isnull(rounddown({4, null}, 1)[2])"));
    assertEquals(1, eval("gestep({2, null}, 1)[1]"));
    assertEquals(1, eval("isnull(gestep({2, null}, 1)[2])"));
  }

  @Test
  public void randbetweenTakesItsBoundsInEitherOrder() throws Exception {
    int r = (Integer) eval("randbetween(5, 1)");
    assertTrue(String.valueOf(r), r >= 1 && r <= 5);
  }

  @Test
  public void squareRootOfTextIsTheFunctionsError() {
    try {
      eval("sqrt(\"x\")");
      fail("the square root of text must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'sqrt'"));
    }
  }
}
