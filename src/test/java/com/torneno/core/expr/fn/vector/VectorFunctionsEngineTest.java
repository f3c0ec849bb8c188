/*
 * Evaluates list functions through the script engine: appending, descending sorts, sort indices,
 * map merging, rotation, dropping and appends across typed null lists. It also checks the errors
 * for a missing rotate amount, a merge target that is no dictionary and a negative drop count.
 */
package com.torneno.core.expr.fn.vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class VectorFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void appendsAndSortsDescending() throws Exception {
    assertArrayEquals(new Integer[] {1, 2}, (Object[]) eval("append({1}, 2)"));
    assertArrayEquals(new Integer[] {3, 2, 1}, (Object[]) eval("dsort({3, 1, 2})"));
  }

  @Test
  public void sortIndicesCountFromOne() throws Exception {
    // In ascending order the values are 10, 20 and 30, found at positions 2, 3 and 1.
    assertArrayEquals(new Integer[] {2, 3, 1}, (Object[]) eval("asortindex({30, 10, 20})"));
    // In descending order the values are 30, 20 and 10, found at positions 1, 3 and 2.
    assertArrayEquals(new Integer[] {1, 3, 2}, (Object[]) eval("dsortindex({30, 10, 20})"));
  }

  @Test
  public void mergeMapsMergesAMapHeldAsAVariant() throws Exception {
    // {{a: 1}, 2}[1] takes the map out of a mixed list, so x holds it as a variant, and merging
    // with {b: 2} still yields both keys.
    assertArrayEquals(new Integer[] {1, 2}, (Object[]) eval(
        "a!localVariables(local!m: mergeMaps_appian_internal({x: {{a: 1}, 2}[1]}, {x: {b: 2}}).x, {local!m.a, local!m.b})"));
  }

  @Test
  public void rotateWithoutItsAmountIsTheCountError() {
    try {
      eval("rotate({1, 2, 3})");
      fail("rotate needs the list and the amount");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("expected 2 parameters"));
    }
  }

  @Test
  public void rotateTakesTheListFirstAndTheAmountSecond() throws Exception {
    // A positive amount moves the first two items to the end, and a negative one moves the last
    // two to the front.
    assertArrayEquals(new Integer[] {3, 4, 5, 1, 2}, (Object[]) eval("rotate({1, 2, 3, 4, 5}, 2)"));
    assertArrayEquals(new Integer[] {4, 5, 1, 2, 3}, (Object[]) eval("rotate({1, 2, 3, 4, 5}, -2)"));
  }

  @Test
  public void mergeintoATargetThatIsNoDictionaryIsTheMergeError() {
    try {
      eval("mergeinto_appian_internal({a: 1}, 5)");
      fail("only a dictionary or record can be merged into");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Can only mergeinto a dictionary or record"));
    }
  }

  @Test
  public void negativeDropCountIsTheFunctionsError() {
    try {
      eval("ldrop({1, 2, 3}, -1)");
      fail("a negative drop count must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("cannot be <0"));
    }
  }

  @Test
  public void aNullListMidwayDoesNotStopTheAppend() throws Exception {
    // cast(typeof({1}), null) is a null list of the integer list type, and it adds nothing between
    // 1 and 5.
    assertArrayEquals(new Integer[] {1, 5},
        (Object[]) eval("appendlist_appian_internal(1, cast(typeof({1}), null), 5)"));
    // updatearray swaps "a" for that null list, so appendlists sees the null list and 5 as its
    // items.
    assertArrayEquals(new Integer[] {1, 5},
        (Object[]) eval("appendlists_appian_internal(1, updatearray({\"a\", 5}, 1, cast(typeof({1}), null)))"));
  }
}
