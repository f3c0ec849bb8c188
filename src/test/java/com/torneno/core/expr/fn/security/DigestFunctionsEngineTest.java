/*
 * Checks the sha256 and sha1 expression functions through a script engine looked up by name,
 * unwrapping each result Value to its Java value, including the error a call gives when its
 * argument is missing.
 */
package com.torneno.core.expr.fn.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class DigestFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appian");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void hashesTextAsLowercaseHex() throws Exception {
    // The expected digests are 64 and 40 lowercase hex characters, that is 32 and 20 bytes, so
    // uppercase or unpadded output fails.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", eval("sha256(\"abc\")"));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", eval("sha1(\"abc\")"));
  }

  @Test
  public void missingArgumentIsTheFunctionsError() {
    try {
      eval("sha256()");
      fail("sha256 without its argument must fail");
    } catch (Exception e) {
      // A missing argument is reported through an exception whose message contains "Too few
      // parameters".
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Too few parameters"));
    }
  }
}
