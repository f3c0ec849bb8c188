/*
 * Evaluates text functions through the script engine: case, slicing, formatting numbers and
 * date-times with text, parsing with input, searching, splitting, HTML handling and marker
 * characters. It also checks the errors for a bad like pattern and a wrong argument count.
 */
package com.torneno.core.expr.fn.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.expr.portable.Value;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

public class TextFunctionsEngineTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  @Test
  public void changesCaseAndTakesTheLeftOfText() throws Exception {
    assertEquals("AB", eval("upper(\"ab\")"));
    assertEquals("ab", eval("left(\"abc\", 2)"));
  }

  @Test
  public void unclosedCharacterClassIsTheLikeError() {
    try {
      // "[a" opens a character class that is never closed, and the pattern error reaches the
      // message.
      eval("like(\"abc\", \"[a\")");
      fail("a pattern with an unclosed [ must not match");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("ClassMatch not terminated"));
    }
  }

  @Test
  public void textFormatsNumbersGroupedAndRounded() throws Exception {
    assertEquals("1,234,567", eval("text(1234567, \"#,##0\")"));
    assertEquals("$1,234,567", eval("text(1234567, \"$#,##0\")"));
    assertEquals("1.68", eval("text(1.678, \"0.00\")"));
    // 2.5 rounds to 3, not to the even 2.
    assertEquals("3", eval("text(2.5, \"0\")"));
  }

  @Test
  public void textFormatsDateTimes() throws Exception {
    // Elapsed hours depend on the zone, so only the minutes are pinned, and a minus sign is
    // allowed.
    String hours = (String) eval("text(datetime(2020,3,4,13,5,9), \"[h]:mm\")");
    assertTrue(hours, hours.matches("-?\\d+:05"));
    String before1970 = (String) eval("text(datetime(1960,1,1,12,0,0), \"yyyy-mm-dd hh:mm:ss\")");
    // Before 1970 the hour and minute can shift with the zone, so only the date and the zero
    // seconds are fixed.
    assertTrue(before1970, before1970.matches("1960-01-01 \\d\\d:\\d\\d:00"));
    // Subtracting one second from midnight wraps around to 23:59:59.
    assertEquals("23:59:59", eval("text(time(0, 0, 0) - intervalds(0, 0, 1), \"HH:mm:ss\")"));
    // A single h or m prints without zero padding, giving 13:5.
    assertEquals("13:5", eval("text(datetime(2020, 3, 4, 13, 5, 9), \"h:m\")"));
    // The quotes and the trailing slash come out unchanged after the year.
    assertEquals("2020'x/'/", eval("text(datetime(2020, 3, 4, 13, 5, 9), \"yyyy'x/'/\")"));
  }

  @Test
  public void inputReadsEscapedFormatCharactersAsLiterals() throws Exception {
    // The backslash makes each h a literal, so 2020h01h05 parses to the same date as 2020-01-05.
    assertEquals(eval("input(\"2020-01-05\", \"yyyy-mm-dd\")"), eval("input(\"2020h01h05\", \"yyyy\\hmm\\hdd\")"));
  }

  @Test
  public void markersWrapTheText() throws Exception {
    assertEquals("\u201Chi\u201D", eval("dquote(\"hi\")"));
    assertEquals("\u00A9x", eval("copyright(\"x\")"));
    assertEquals("x\u2122", eval("trademark(\"x\")"));
    assertEquals("x\u00AE", eval("rtrademark(\"x\")"));
  }

  @Test
  public void findsSplitsAndMatchesLiterally() throws Exception {
    // Positions count from 1, so the two l's of hello sit at 3 and 4.
    assertArrayEquals(new Integer[] {3, 4}, (Object[]) eval("findall(\"l\", \"hello\")"));
    // A leading separator yields an empty first piece instead of being dropped.
    assertArrayEquals(new String[] {"", "a"}, (Object[]) eval("split(\",a\", \",\")"));
    // The | is a plain character, not an alternation, so "x" does not match and like gives 0.
    assertEquals(0, eval("like(\"x\", \"a|x\")"));
  }

  @Test
  public void convertsCodesAndHtml() throws Exception {
    // 1114111 is 0x10FFFF, the highest code point, and code returns it as one value rather than
    // two surrogates.
    assertArrayEquals(new Integer[] {0x10FFFF}, (Object[]) eval("code(char(1114111))"));
    assertEquals("ab", eval("fromhtml(\"a\" & char(13) & char(10) & \"b\")"));
  }

  @Test
  public void tooManyArgumentsIsTheCountError() {
    try {
      eval("code({1,2,3}, {2,3,4})");
      fail("code takes one argument");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("does not match parameter length"));
    }
  }

  @Test
  public void concatenateJoinsTheElementsOfLists() throws Exception {
    assertEquals("abc", eval("concatenate({\"a\", \"b\"}, \"c\")"));
  }

  @Test
  public void extractPairsEachStartWithItsOwnEnd() throws Exception {
    // Once a is closed by the first ], the stray second ] is passed over and the next [ starts b.
    assertArrayEquals(new String[] {"a", "b"}, (Object[]) eval("extract(\"[a]]x[b]\", \"[\", \"]\")"));
  }

  @Test
  public void searchallFromAStartBelowOneSearchesFromTheBeginning() throws Exception {
    // The lowercase l's match the uppercase L, and a start of 0 is read as 1.
    assertArrayEquals(new Integer[] {3, 4}, (Object[]) eval("searchall(\"L\", \"hello\", 0)"));
  }

  @Test
  public void searchallFromAStartPastTheEndFindsNothing() throws Exception {
    // hello has 5 characters, so a start of 7 yields an empty list.
    assertArrayEquals(new Integer[0], (Object[]) eval("searchall(\"L\", \"hello\", 7)"));
  }

  @Test
  public void textKeepsTheColorTagLeadingAndAnUnmetConditionGivesNoText() throws Exception {
    assertEquals("<font color=\"#FF0000\">-5</font>", eval("text(-5, \"[red]0\")"));
    assertEquals("", eval("text(5, \"[>10]0\")"));
  }

  @Test
  public void replaceWithTheLargestCountReplacesToTheEnd() throws Exception {
    // 2 plus 2147483647 passes the int maximum, yet the replacement still runs from position 2 to
    // the end.
    assertEquals("aX", eval("replace(\"abcdef\", 2, 2147483647, \"X\")"));
  }

  @Test
  public void striphtmlDecodesNamedLatin1Letters() throws Exception {
    assertEquals("\u00C2\u00C1\u00C3", eval("striphtml(\"&Acirc;&Aacute;&Atilde;\")"));
  }
}
