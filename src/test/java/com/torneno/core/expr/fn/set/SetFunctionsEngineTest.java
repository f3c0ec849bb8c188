/*
 * Checks union and intersection through the script engine, and that joining a number list with
 * text is refused with a message about the type mismatch.
 */
package com.torneno.core.expr.fn.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class SetFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void unitesAndIntersects() throws Exception {
    // The shared 2 appears once in the union, and only 2 survives the intersection.
    assertArrayEquals(new Integer[] {1, 2, 3}, (Object[]) eval("union({1, 2}, {2, 3})"));
    assertArrayEquals(new Integer[] {2}, (Object[]) eval("intersection({1, 2}, {2, 3})"));
  }

  @Test
  public void listsOfDifferentTypesAreTheUnionError() {
    try {
      // {1} is a list of integers and "a" is text, so the two inputs have no common type.
      eval("union({1}, \"a\")");
      fail("a union of numbers and text must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("same type"));
    }
  }
}
