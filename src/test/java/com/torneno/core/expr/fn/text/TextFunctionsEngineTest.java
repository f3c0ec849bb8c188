package com.torneno.core.expr.fn.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class TextFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void changesCaseAndTakesTheLeftOfText() throws Exception {
    assertEquals("AB", eval("upper(\"ab\")"));
    assertEquals("ab", eval("left(\"abc\", 2)"));
  }

  @Test
  public void unclosedCharacterClassIsTheLikeError() {
    try {
      eval("like(\"abc\", \"[a\")");
      fail("a pattern with an unclosed [ must not match");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("ClassMatch not terminated"));
    }
  }
}
