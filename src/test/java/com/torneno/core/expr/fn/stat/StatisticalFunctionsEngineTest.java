/*
 * Evaluates statistical functions through the script engine, checking averages, divisors,
 * percentiles, ranks and variance, and that a call without its arguments fails with a message
 * naming the function.
 */
package com.torneno.core.expr.fn.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class StatisticalFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void averagesAndFindsCommonDivisors() throws Exception {
    assertEquals(2.0, eval("average(1, 2, 3)"));
    // The expected 4/3 is the mean absolute deviation of 1, 3 and 5 alone (mean 3, deviations 2, 0
    // and 2), so infinity() is left out.
    assertEquals(4.0 / 3, (Double) eval("avedev({1, 3, 5, infinity()})"), 1e-9);
    assertEquals(6, eval("gcd(12, 18)"));
    // 50000 times 60000 is 3,000,000,000, past the int maximum, yet the least common multiple of
    // 300000 still comes out.
    assertEquals(300000, eval("lcm(50000, 60000)"));
  }

  @Test
  public void ranksPercentilesAndVariancesOfPlainLists() throws Exception {
    // A fraction below zero still gives the lowest value, 10.
    assertEquals(10.0, eval("percentile({10, 20, 30}, -0.1)"));
    // The null is skipped, so the midpoint of 10 and 30 is 20.
    assertEquals(20.0, eval("percentile({10, null, 30}, 0.5)"));
    assertEquals(30.0, eval("quartile({10, null, 30}, 4)"));
    assertEquals(2, eval("rank(20, {10, 20, 20, 30})"));
    // 208337500 equals 50000 × 50001 / 12, the sample variance of 50000 consecutive integers, and
    // the tolerance of 1 allows for rounding.
    assertEquals(208337500.0, (Double) eval("var(enumerate(50000))"), 1.0);
  }

  @Test
  public void missingArgumentIsTheFunctionsError() {
    try {
      eval("rank()");
      fail("rank without arguments must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'rank'"));
    }
  }
}
