/*
 * Evaluates list literals and reads the type the engine gives each one, then calls Condense
 * directly to check how sets of types reduce to one. Mixed numbers widen to a single numeric type,
 * nested lists of one type are joined, nulls take their neighbours' type, and unrelated types fall
 * back to a list of variant whose items keep their own types.
 */
package com.torneno.core.expr.portable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.core.data.Variant;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

/**
 * How a list literal of the language picks the type of its list, through the script engine.
 */
public class CondenseListEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Value<?> eval(String expression) throws Exception {
    return (Value<?>) engine.eval(expression);
  }

  @Test
  public void numbersOfMixedKindsBecomeOneNumericList() throws Exception {
    Value<?> list = eval("{1, 2.5}");
    assertEquals(Type.LIST_OF_DOUBLE, list.getType());
    // The integer 1 is widened to 1.0 so it can share the list with 2.5.
    assertArrayEquals(new Double[] {1.0, 2.5}, (Object[]) list.getValue());
  }

  @Test
  public void sublistsOfOneTypeAreJoined() throws Exception {
    Value<?> list = eval("{{1, 2}, {3}}");
    assertEquals(Type.LIST_OF_INTEGER, list.getType());
    assertArrayEquals(new Integer[] {1, 2, 3}, (Object[]) list.getValue());
  }

  @Test
  public void aNullTakesTheTypeOfTheOtherElements() throws Exception {
    assertEquals(Type.LIST_OF_INTEGER, eval("{1, null, 3}").getType());
    // Among elements of several types there is no one type for the null to take.
    Variant item = ((Variant[]) eval("{\"a\", 1, null}").getValue())[2];
    // The null item is accepted either as a Java null or as a variant of the null type.
    assertTrue(item == null || Type.NULL.equals(item.getType()));
  }

  @Test
  public void unrelatedTypesBecomeAListOfVariant() throws Exception {
    Value<?> list = eval("{1, \"a\"}");
    assertEquals(Type.LIST_OF_VARIANT, list.getType());
    Variant[] items = (Variant[]) list.getValue();
    assertEquals(Type.INTEGER, items[0].getType());
    assertEquals("a", items[1].getValue());
  }

  @Test
  public void typesCondenseToTheNarrowestCommonType() throws Exception {
    // Runs one evaluation, discarding its result, before Condense is called outside the engine.
    eval("1");
    // The null type does not count, and date with timestamp condenses to timestamp.
    assertEquals(Type.TIMESTAMP, Condense.condenseType(Type.DATE, Type.TIMESTAMP, Type.NULL));
    assertEquals(Type.BIG_RATIONAL, Condense.condenseType(Type.INTEGER, Type.BIG_RATIONAL));
    assertEquals(Type.DOUBLE, Condense.condenseType(Type.INTEGER, Type.DOUBLE));
    // Flattening the same date and timestamp does not widen them and ends in variant instead.
    assertEquals(Type.VARIANT, Condense.flattenType(java.util.Arrays.asList(Type.DATE, Type.TIMESTAMP)));
  }
}
