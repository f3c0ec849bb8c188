/*
 * Reaches the expression language the way a host does, through a javax.script ScriptEngineManager,
 * and unwraps each result Value with getValue. The tests cover arithmetic, lists returned as
 * Object arrays, local variables, localize, parse-error messages, comparisons involving null,
 * element-wise list comparison, variable discovery in a!chainReaction, lookup by extension, and a
 * compiled script that reads the engine's bindings.
 */
package com.torneno.core.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

/**
 * The language as a host reaches it: through a javax.script ScriptEngineManager.
 */
public class ScriptEngineManagerEvalTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void evaluatesExpressionsThroughTheEngineManager() throws Exception {
    // * binds tighter than +: 1 + 6 = 7.
    assertEquals(7, eval("1 + 2 * 3"));
    // A list of integers comes back as an Integer array.
    assertArrayEquals(new Integer[] {1, 2, 3}, (Object[]) eval("{1, 2, 3}"));
    assertEquals("ab", eval("\"a\" & \"b\""));
    assertEquals(1, eval("if(true, 1, 2)"));
    assertEquals(5, eval("with(local!x: 5, local!x)"));
    assertEquals(6, eval("a!localVariables(local!x: 3, local!x * 2)"));
  }

  @Test
  public void localizesTextForTheWholeLocaleTag() throws Exception {
    // The innermost localize pairs "de" with "x" and "de_CH" with "y". The expected result carries
    // only the full "de_CH" tag and "y", not the "de" entry.
    assertEquals("\u001Ede_CH\u001Fy",
        eval("localize(\"de_CH\", localize(localize(\"de\", \"x\", \"de_CH\", \"y\")))"));
  }

  @Test
  public void reportsTheParseErrorOfAMalformedExpression() {
    try {
      engine.eval("1 +");
      fail("a malformed expression must not evaluate");
    } catch (Exception e) {
      // A parse error surfaces in the exception's message, which starts with the evaluation-error
      // prefix.
      assertTrue(e.getMessage(), e.getMessage().startsWith("Expression evaluation error: The Expression is missing"));
    }
  }

  @Test
  public void comparesWithNullOnEitherSide() throws Exception {
    // Comparisons return 1 or 0. Null against 1 compares as unequal rather than failing.
    assertEquals(0, eval("1 = null"));
    assertEquals(1, eval("null <> 1"));
  }

  @Test
  public void comparesListsOfMixedItemsOnlyWhenTheItemsMatch() throws Exception {
    // Lists compare item by item: 1 < 2 and "a" < "b" give {1, 1}.
    assertArrayEquals(new Integer[] {1, 1}, (Object[]) eval("{1, \"a\"} < {2, \"b\"}"));
    // The first list has items of different types at the same positions, and the second has a
    // different length; each must fail with "Cannot compare".
    for (String expression : new String[] {"{1, \"a\"} < {\"b\", 2}", "{1, \"a\"} < {2, \"b\", 3}"}) {
      try {
        eval(expression);
        fail(expression + " must not compare");
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().contains("Cannot compare"));
      }
    }
  }

  @Test
  public void discoversWhatEveryParameterOfAChainReactionReads() throws Exception {
    // The variable read inside upper(...) is found as well. The sets are compared without regard
    // to order.
    assertEquals(ids("ri!z", "ri!y"), discoverVariables("a!chainReaction(upper(ri!z), ri!y)"));
    assertEquals(ids("ri!z", "ri!y"), discoverVariables("a!chainReaction(ri!z, ri!y)"));
  }

  private static Set<Id> discoverVariables(String expression) {
    return Discovery.getAllVariables(null, Collections.singleton(expression));
  }

  private static Set<Id> ids(String... names) {
    Set<Id> ids = new HashSet<>();
    for (String name : names) {
      ids.add(new Id(name));
    }
    return ids;
  }

  @Test
  public void isFoundByExtensionAndRunsACompiledScriptInItsContext() throws Exception {
    // The engine can also be found by its file extension.
    assertTrue(new ScriptEngineManager().getEngineByExtension("appianscript") instanceof AppianScriptEngine);
    // put stores x in the engine's bindings, which the compiled script reads at eval(), so x * 10
    // gives 50.
    engine.put("x", 5);
    assertEquals(50, ((Value<?>) ((Compilable) engine).compile("x * 10").eval()).getValue());
  }
}
