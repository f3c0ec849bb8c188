package com.torneno.core.expr.fn.complex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class ComplexFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void computesWithComplexNumbers() throws Exception {
    assertEquals(5.0, eval("imabs(\"3+4i\")"));
    assertEquals("-5+10i", eval("imstring(improduct(\"1+2i\", \"3+4i\"))"));
    assertEquals(0.0, eval("imabs(complex(0, 0))"));
    assertEquals("0.001-2i", eval("imstring(\"1e-3-2i\")"));
  }

  @Test
  public void anglesKeepTheirQuadrant() throws Exception {
    assertEquals(3 * Math.PI / 4, (Double) eval("imargument(complex(-1, 1))"), 1e-12);
    assertEquals("0+2i", eval("imstring(imsqrt(complex(-4, 0)))"));
    assertEquals("1-2i", eval("imstring(imsqrt(complex(-3, -4)))"));
  }

  @Test
  public void missingPartsAreTheComplexError() {
    try {
      eval("complex()");
      fail("complex without its parts must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'complex'"));
    }
  }
}
