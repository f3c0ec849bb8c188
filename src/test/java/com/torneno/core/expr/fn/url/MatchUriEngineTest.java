/*
 * Matches a path, given as a list of segments, against URI templates with
 * matchUri_appian_internal. The tests check which template wins, what names are captured, that no
 * match gives a null result, and the error when the templates are missing.
 */
package com.torneno.core.expr.fn.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class MatchUriEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appian");

  /**
   * Returns the Value itself rather than its content, so tests can call isNull on a result.
   */
  private Value<?> eval(String expression) throws Exception {
    return (Value<?>) engine.eval(expression);
  }

  @Test
  public void matchesThePathAgainstTheFirstTemplateThatParsesAndMatches() throws Exception {
    // "/a/{b" never closes its brace, so it is passed over and the second template binds id and
    // page.
    ImmutableDictionary match = (ImmutableDictionary) eval(
        "matchUri_appian_internal({\"records\", \"12\", \"view\"}, {\"/a/{b\", \"/records/{id}/{page}\"})").getValue();
    assertEquals("12", match.getValue("id").getValue());
    assertEquals("view", match.getValue("page").getValue());
    assertTrue(eval("matchUri_appian_internal({\"other\"}, {\"/records/{id}\"})").isNull());
    ImmutableDictionary second = (ImmutableDictionary) eval(
        "matchuri_appian_internal({\"records\", \"12\"}, {\"/other/{x}\", \"/records/{id}\"})").getValue();
    assertEquals("12", second.getValue("id").getValue());
  }

  @Test
  public void missingTemplatesAreTheFunctionsError() {
    try {
      eval("matchUri_appian_internal({\"records\"})");
      fail("matchUri without templates must fail");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Too few parameters"));
    }
  }
}
