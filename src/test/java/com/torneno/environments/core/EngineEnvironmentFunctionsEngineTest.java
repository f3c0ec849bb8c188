/*
 * Clears the global evaluation environment once for the whole class, so the engine looked up
 * afterwards builds its own. It then evaluates expressions whose functions read settings, resource
 * bundles, the date and number validators, diagnostics and the system types. The engine is static
 * and shared by every test in the class, and the earlier environment is restored after the class.
 * eval unwraps a result, and error returns the message of an evaluation that has to fail.
 */
package com.torneno.environments.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The environment that the engine builds for a javax.script host gives the registered functions
 * what they read: settings, localization, resource bundles, the date validator, diagnostics and
 * the system types.
 */
public class EngineEnvironmentFunctionsEngineTest {
  private static EvaluationEnvironment previous;
  private static ScriptEngine engine;

  @BeforeClass
  public static void useTheEnginesOwnEnvironment() {
    // An environment installed before by another host would be used instead of the engine's own.
    previous = EvaluationEnvironment.peekEvaluationEnvironment();
    // This must come before the engine lookup; otherwise the engine would take up the environment
    // left by an earlier host.
    EvaluationEnvironment.setEvaluationEnvironment(null);
    engine = new ScriptEngineManager().getEngineByName("appianscript");
  }

  @AfterClass
  public static void restoreEnvironment() {
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  private static Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  /**
   * String.valueOf turns a null message into "null", so the contains checks on the result cannot
   * throw.
   */
  private static String error(String expression) {
    try {
      engine.eval(expression);
    } catch (Exception e) {
      return String.valueOf(e.getMessage());
    }
    // This is reached only when eval returns normally, and it is outside the try, so the
    // AssertionError is not swallowed.
    throw new AssertionError(expression + " must fail");
  }

  @Test
  public void functionsFindTheirSettingsBundlesAndValidator() throws Exception {
    assertEquals("a,b", eval("delimit({\"a\", \"b\"})"));
    // The distance from the two coordinate pairs is compared with a tolerance of 1.0.
    assertEquals(5572805.0, (Double) eval("a!distancebetween(startLatitude: 40.7, startLongitude: -74, endLatitude: 51.5, endLongitude: -0.1)"), 1.0);
    // A start latitude of 100 is outside the allowed range, so the function refuses it.
    assertTrue(error("a!distancebetween(startLatitude: 100, startLongitude: -74, endLatitude: 51.5, endLongitude: -0.1)")
        .contains("Latitudes must be between -90 and 90 degrees"));
    // 2048 is 2 × 1024, so it prints as "2 KB".
    assertEquals("2 KB", eval("tobinaryunits_appian_internal(2048)"));
    assertEquals(1.5, eval("todecimal(index(validate_float_appian_internal(\"1.5\"), \"value\"))"));
    assertEquals("Enter a valid decimal number.", eval("tostring(index(validate_float_appian_internal(\"x\"), \"message\"))"));
    // Subtracting the day numbers gives 0 exactly when the validated value is 2 January 2020.
    assertEquals(0, eval("tointeger(index(validatedate_appian_internal(\"1/2/2020\"), \"value\")) - tointeger(date(2020, 1, 2))"));
    // February 2020 has 29 days, so day 30 is refused with the bundle's message.
    assertEquals("2/30/2020 is not a valid date. Enter a date as MM/DD/YYYY.",
        eval("tostring(index(validatedate_appian_internal(\"2/30/2020\"), \"message\"))"));
    // The links are built from the base URL that baseurl_appian_internal returns below.
    assertEquals("<a href=\"http://localhost:8080/suite/user/admin\">http://localhost:8080/suite/user/admin</a>",
        eval("linktouser(\"admin\")"));
    assertEquals("<a href=\"http://localhost:8080/suite/doc/1\" target=\"fProcess\">Report</a>", eval("linktodocument(1, \"Report\")"));
    assertEquals("http://localhost:8080/suite", eval("baseurl_appian_internal()"));
    assertEquals("http://localhost:8080/suite/tempo", eval("urlfortempo_appian_internal()"));
    assertEquals("off", eval("if(isdiagnosticenabled_appian_internal(\"x\"), \"on\", \"off\")"));
    assertEquals("one", eval("a!match(value: 1, equals: 1, then: \"one\", default: \"other\")"));
    // Leaving out default is an error even though a case matches.
    assertTrue(error("a!match(value: 1, equals: 1, then: \"one\")").contains("The default parameter is required."));
  }

  @Test
  public void matchEvaluatesEachWhenAndThenAtItsOwnArgumentPath() throws Exception {
    // parse!evalpath gives the argument path where it is evaluated; the equals argument is
    // evaluated at "[1]", which matches the value.
    assertEquals("hit", eval("a!match(value: \"[1]\", equals: parse!evalpath, then: \"hit\", default: \"miss\")"));
    // A whenTrue condition is evaluated one level deeper, at "[1 0]".
    assertEquals("hit", eval("a!match(value: 1, whenTrue: parse!evalpath = \"[1 0]\", then: \"hit\", default: \"miss\")"));
    // The then argument sits at path "[2]", and that path is the result.
    assertEquals("[2]", eval("a!match(value: 1, equals: 1, then: parse!evalpath, default: \"miss\")"));
  }

  @Test
  public void keyTypesCastFromTheirBaseAndSystemTypesAreKnown() throws Exception {
    // Each key type wraps an integer id and casts back to that id.
    assertEquals(1, eval("tointeger(togroup(1))"));
    assertEquals(1, eval("tointeger(todocument(1))"));
    assertEquals(2, eval("tointeger(tofolder(2))"));
    // The engine result is compared through toString, without unwrapping.
    assertEquals("[Group:1]; [Group:2]; [Group:3]", engine.eval("topeople({1, 2, 3})").toString());
    assertEquals(3, eval("index(todatasubset({3, 1, 2}), \"totalCount\")"));
    // Sorting {3, 1, 2} by x ascending gives 1, 2, 3; startIndex 1 and batchSize 2 keep the first
    // two.
    assertEquals("[x:1]; [x:2]", engine.eval("todatasubset({{x: 3}, {x: 1}, {x: 2}}, 'type!PagingInfo'(startIndex: 1, batchSize: 2,"
        + " sort: 'type!SortInfo'(field: \"x\", ascending: true))).data").toString());
    // Queued {"a"} plus incoming "b" equals the expected {"a", "b"}, so the trigger fires.
    assertEquals("yes", eval("if(index(a!queueandtrigger(queued: {\"a\"}, incoming: \"b\", expecting: {\"a\", \"b\"}), \"triggered\"), \"yes\", \"no\")"));
    assertEquals("yes", eval("if(iscomponenttype_appian_internal('type!{http://www.appian.com/ae/types/2009}Component'), \"yes\", \"no\")"));
  }

  @Test
  public void doublesCompareWithinTheirTolerance() throws Exception {
    // Two values below the zero tolerance are equal, so neither is less than the other.
    assertEquals("yes", eval("if(power(10, -170) = 2 * power(10, -170), \"yes\", \"no\")"));
    assertEquals("no", eval("if(power(10, -170) < 2 * power(10, -170), \"yes\", \"no\")"));
    // A pair about 600 ulps apart, within the tolerance once narrowed, gives the same answer
    // for either sign.
    assertEquals("no", eval("if(rangeContainsAnotherDouble_appian_internal(1, 1.0000000000001332), \"yes\", \"no\")"));
    assertEquals("no", eval("if(rangeContainsAnotherDouble_appian_internal(-1, -1.0000000000001332), \"yes\", \"no\")"));
  }
}
