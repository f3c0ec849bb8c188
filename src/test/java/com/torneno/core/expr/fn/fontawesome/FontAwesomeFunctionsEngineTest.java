package com.torneno.core.expr.fn.fontawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class FontAwesomeFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void looksUpIconsByIdAndName() throws Exception {
    assertEquals("user", eval("getfontawesomeclassbyid_appian_internal(\"f007\")"));
    assertEquals("f060", eval("getfontawesomeidbyfriendlyname_appian_internal(\"Arrow Left\")"));
  }

  @Test
  public void unknownIdIsTheFunctionsError() {
    try {
      eval("getfontawesomeclassbyid_appian_internal(\"nope\")");
      fail("an unknown icon id must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("invalid class"));
    }
  }
}
