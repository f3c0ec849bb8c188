package com.torneno.core.expr.fn.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import java.util.Locale;
import java.util.ResourceBundle;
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
  public void expressionValueGivesItsText() throws Exception {
    assertEquals("1+1", eval("tostring(toexpressiontype_appian_internal(1+1))"));
    assertEquals("1+1", engine.eval("toexpressiontype_appian_internal(1+1)").toString());
  }

  @Test
  public void convertsLengthForceAndMassUnits() throws Exception {
    assertEquals(0.1, (Double) eval("convert(1, \"ang\", \"nm\")"), 1e-12);
    assertEquals(100000.0, (Double) eval("convert(1, \"N\", \"dyn\")"), 1e-6);
    assertEquals(0.45359237, (Double) eval("convert(1, \"lbm\", \"kg\")"), 1e-12);
    assertEquals(1.0, (Double) eval("convert(16, \"ozm\", \"lbm\")"), 1e-12);
    assertEquals(14.5939, (Double) eval("convert(1, \"sg\", \"kg\")"), 1e-4);
    assertEquals(1.66054e-24, (Double) eval("convert(1, \"u\", \"g\")"), 1e-29);
  }

  @Test
  public void validatesIntegersUpToTheLargestInteger() {
    // the shipped messages of validate_integer_appian_internal
    ResourceBundle.Control messages = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
    assertEquals(Integer.valueOf(Integer.MAX_VALUE), ValidateInteger.validateInteger("2147483647", Locale.US, messages).getInteger());
    assertEquals(Integer.valueOf(-Integer.MAX_VALUE), ValidateInteger.validateInteger("-2147483647", Locale.US, messages).getInteger());
    assertEquals("The number is too large.", ValidateInteger.validateInteger("2147483648", Locale.US, messages).getMessage());
    assertEquals("The number is too small.", ValidateInteger.validateInteger("-2147483648", Locale.US, messages).getMessage());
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
