/*
 * Evaluates expressions through the javax.script engine registered as "appianscript" and compares
 * the toString of the returned Value. The tests cover operator precedence and associativity, the
 * lexer's string and comment rules, and the exact exception class and message of malformed
 * expressions. They also cover safe lexing past a broken here document and the isolated text of a
 * parse tree.
 */
package com.torneno.core.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

/**
 * The lexer's and the parser's rules: precedence, associativity, literals, and the errors of
 * malformed expressions.
 */
public class ExpressionParseRulesTest {

  /**
   * JUnit makes a new test instance for each method, so each test gets a fresh engine.
   */
  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private String eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).toString();
  }

  @Test
  public void operatorsBindByPrecedenceAndFromTheLeft() throws Exception {
    // Minus groups from the left: (10 - 2) - 3 = 5, where 10 - (2 - 3) would be 11.
    assertEquals("5", eval("10 - 2 - 3"));
    // Power also groups from the left: (2 ^ 3) ^ 2 = 64, not 2 ^ 9 = 512.
    assertEquals("64", eval("2 ^ 3 ^ 2"));
    // Unary minus binds tighter than power: (-2) ^ 2 = 4.
    assertEquals("4", eval("-2 ^ 2"));
    assertEquals("9", eval("(1 + 2) * 3"));
    // + binds tighter than &, so 1 + 1 = 2 is joined to "x" as "x2".
    assertEquals("x2", eval("\"x\" & 1 + 1"));
    assertEquals("0.5", eval("50%"));
    // The postfix % divides by 100, so the fraction 0.5 becomes 0.005.
    assertEquals("0.005", eval("fraction(1, 2)%"));
  }

  @Test
  public void lexerReadsEscapedQuotesAndSkipsComments() throws Exception {
    // A doubled quote inside a string stands for one quote character.
    assertEquals("a\"b", eval("\"a\"\"b\""));
    assertEquals("2", eval("/* comment */ 1 + 1"));
  }

  @Test
  public void malformedExpressionsFailWithTheirParseError() {
    assertFails("(1", LexException.class, "Unmatched open parenthesis");
    assertFails("1 + *", ParseException.class, "The multiplication operator (*) must be used between two values");
    assertFails("if(true)", ParseTreeException.class, "a minimum of 3 parameters");
    assertFails("(1) -> 2", ParseException.class, "Lambda arguments must be variable names");
  }

  @Test
  public void aLoneEqualsSignIsTheEmptyString() throws Exception {
    assertEquals("", eval("="));
  }

  @Test
  public void safeLexingGoesOnPastABrokenHereDocument() {
    // Safe lexing does not throw on the unterminated here document and keeps the tokens before it,
    // here the string x.
    assertEquals("x", Lexer.safeLexWithoutEvo("\"x\" & ***END\nab").getTokens().getFirst().getToken());
    assertEquals(1, Lexer.safeLexWithoutEvo("***END\nEND").getTokens().size());
  }

  @Test
  public void aSelectsIsolatedTextKeepsItsLeadingTokensBeforeItsBase() {
    // The select x[1] sits after a leading comment. Its isolated text keeps the parenthesis and
    // comment ahead of its base x and drops the index.
    Tree select = ((AppianScriptEngine) engine).compileInternal("(/* c */ x[1])").getParseTree();
    assertEquals("(/* c */ x)", select.appendIsolatedString(new StringBuilder(), true).toString());
  }

  private void assertFails(String expression, Class<? extends Exception> expected, String message) {
    try {
      engine.eval(expression);
      fail(expression + " must not evaluate");
    } catch (Exception e) {
      // The exception class must match exactly; a subclass fails the test.
      assertEquals(expected, e.getClass());
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
