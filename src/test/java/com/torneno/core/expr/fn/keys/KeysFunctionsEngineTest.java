package com.torneno.core.expr.fn.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class KeysFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void listsTheKeysOfAMap() throws Exception {
    assertArrayEquals(new String[] {"a", "b"}, (Object[]) eval("keys_appian_internal(a!map(a: 1, b: 2))"));
    assertArrayEquals(new String[] {"x"}, (Object[]) eval("keys_appian_internal(a!map(x: \"y\"))"));
  }

  @Test
  public void numberHasNoKeys() {
    try {
      eval("keys_appian_internal(1)");
      fail("a number has no keys");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("unexpected parameter types"));
    }
  }
}
