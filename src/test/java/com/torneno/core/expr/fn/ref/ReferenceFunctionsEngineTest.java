/*
 * Tests the reference functions both through a JSR 223 script engine looked up by name and by
 * calling Dereference directly. The eval helper unwraps each engine result to its plain Java
 * value, so assertions compare with Integer and String. The tests cover a non-reference argument,
 * a call with its argument missing, devariant on uniform and mixed lists, and negative indexes on
 * a chain of three nested context references.
 */
package com.torneno.core.expr.fn.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.data.ReadOnlyContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class ReferenceFunctionsEngineTest {

  /**
   * getEngineByName gives null when no registered factory answers to this name, and eval would
   * then fail with NullPointerException rather than a script error.
   */
  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    // The cast relies on every expression result being a Value; unwrapping makes isreference(1)
    // compare equal to the Integer 0, not to a Boolean.
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void dereferencesPlainValues() throws Exception {
    assertEquals(0, eval("isreference(1)"));
    assertEquals(1, eval("dereference(1)"));
  }

  @Test
  public void missingArgumentIsTheFunctionsError() {
    try {
      eval("isreference()");
      fail("isreference without its argument must fail");
    } catch (Exception e) {
      // String.valueOf turns a null message into "null", so a message-less exception fails the
      // assertion readably instead of throwing NullPointerException.
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("at function 'isreference'"));
    }
  }

  @Test
  public void devariantTurnsAListOfOneTypeIntoATypedList() throws Exception {
    // Casting {1, 2} to the type of a mixed list gives a list with a variant type; devariant then
    // narrows it to Integer?list because every element is an integer.
    assertEquals("Integer?list", eval("typename(typeof(devariant_appian_internal(cast(typeof({1, \"a\"}), {1, 2}))))"));
    // With an integer and a text element no single type fits, so the list keeps its Variant?list
    // type.
    assertEquals("Variant?list", eval("typename(typeof(devariant_appian_internal({1, \"a\"})))"));
  }

  @Test
  public void negativeIndexCountsBackOverTheReferencesOfTheChain() {
    AppianScriptContext context = AppianScriptContextBuilder.init().buildTop();
    Value<?> top = Type.INTEGER.valueOf(7);
    // Each pass wraps the previous value, so after three passes top is r2 around r1 around r0
    // around the integer 7.
    for (int i = 0; i < 3; i++) {
      top = Type.CONTEXT_REFERENCE.valueOf(new ReadOnlyContextReference(new Id(Domain.LOCAL, "r" + i), top, context,
          ErrorCode.INVALID_SAVE_INTO_INTERVAL_LOCAL_VAR));
    }
    // Index -3 on a chain of three references gives back the outermost reference itself, the same
    // instance.
    assertSame(top, dereference(top, -3, context));
    for (int index : new int[] {-4, -5}) {
      try {
        dereference(top, index, context);
        fail("index " + index + " lies past a chain of three references");
      } catch (Exception e) {
        // Both -4 and -5 report the chain's real depth of 3, not the index asked for.
        assertTrue(e.getMessage(), e.getMessage().contains("Maximum reference chain depth is 3 "));
      }
    }
  }

  private static Value<?> dereference(Value<?> reference, int index, AppianScriptContext context) {
    // EvalPath.init() supplies a fresh path, and the argument array holds the reference first and
    // the index, as an integer Value, second.
    return new Dereference().eval(EvalPath.init(), new Value[] {reference, Type.INTEGER.valueOf(index)}, context);
  }
}
