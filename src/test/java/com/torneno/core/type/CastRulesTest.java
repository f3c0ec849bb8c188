/*
 * Pins down the edge behaviour of the casts, mostly to numbers, by evaluating expressions on an
 * engine found by name and checking the unwrapped result or the error text. It covers truncation
 * and clamping from text, rounding and clamping from decimals, null results, AM/PM parsing and a
 * refused zone field. It also covers fraction and interval text, and a record type defined on the
 * spot whose display mask drops a group when its field holds the default.
 */
package com.torneno.core.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.core.Data;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

/**
 * The rules the casts to numbers follow at their edges.
 */
public class CastRulesTest {

  private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("appianscript");

  private Object eval(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).getValue();
  }

  /**
   * isNull is read on the Value itself, so a null result is detected without unwrapping it.
   */
  private boolean evalsToNull(String expression) throws Exception {
    return ((Value<?>) engine.eval(expression)).isNull();
  }

  @Test
  public void textToIntegerStopsAtTheDecimalPointAndClampsOverflow() throws Exception {
    // Digits after the point are dropped, not rounded, so "3.9" gives 3; a decimal 2.5 instead
    // rounds to 3 further down.
    assertEquals(3, eval("tointeger(\"3.9\")"));
    assertEquals(Integer.MAX_VALUE, eval("tointeger(\"99999999999\")"));
    // Negative overflow clamps to -Integer.MAX_VALUE, which is -2147483647, not Integer.MIN_VALUE.
    assertEquals(-Integer.MAX_VALUE, eval("tointeger(\"-99999999999\")"));
  }

  @Test
  public void textWithATimeZoneFieldIsRefusedNotReadWithoutTheZone() {
    try {
      eval("input(\"1/15/2020 10:30 AM EST\", \"m/d/yyyy h:mm AM/PM zzz\")");
      fail("a time zone field cannot be parsed");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Unsupported format code: zzz"));
    }
  }

  @Test
  public void textWithoutDigitsCastsToNull() throws Exception {
    // Empty text, text with no digits, and null all give a null integer rather than an error.
    assertTrue(evalsToNull("tointeger(\"\")"));
    assertTrue(evalsToNull("tointeger(\"x\")"));
    assertTrue(evalsToNull("tointeger(null)"));
  }

  @Test
  public void textToTimeReadsTheMorningAndAfternoonMarker() throws Exception {
    assertEquals(eval("time(22, 30)"), eval("totime(\"10:30 PM\")"));
    // 12 AM is the midnight hour, so "12:30 AM" equals time(0, 30), while "10:30 PM" above adds 12
    // to give 22:30.
    assertEquals(eval("time(0, 30)"), eval("totime(\"12:30 AM\")"));
    assertEquals(eval("time(13, 0, 5)"), eval("totime(\"1:00:05 PM\")"));
    assertEquals(eval("datetime(2020, 1, 15, 22, 30)"), eval("todatetime(\"1/15/2020 10:30 PM\")"));
  }

  @Test
  public void decimalToIntegerRoundsHalfUpAndClampsOverflow() throws Exception {
    assertEquals(3, eval("tointeger(2.5)"));
    // Halves go toward positive infinity: 2.5 gives 3 but -2.5 gives -2.
    assertEquals(-2, eval("tointeger(-2.5)"));
    assertEquals(Integer.MAX_VALUE, eval("tointeger(1e12)"));
  }

  @Test
  public void timestampWithZoneToIntegerFloorsAsATimestampDoes() throws Exception {
    assertEquals(eval("tointeger(datetime(2024, 3, 15, 18, 0, 0))"), eval("tointeger(todatetime(\"3/15/2024 6:00 PM\"))"));
  }

  @Test
  public void fractionOverMinusOneToTextIsAWholeNumber() throws Exception {
    // With the minus sign on the denominator, the text is "-3" with no "/1" part.
    assertEquals("-3", eval("tostring(cast('type!Fraction', \"3/-1\"))"));
  }

  @Test
  public void intervalOfWholeYearsToTextHasNoMonths() throws Exception {
    // 24 months is exactly 2 years, so no months part is shown; 12 gives the singular "1 year".
    assertEquals("2 years", eval("tostring(cast('type!IntervalYM', 24))"));
    assertEquals("1 year", eval("tostring(cast('type!IntervalYM', 12))"));
  }

  @Test
  public void maskedRecordToTextSkipsAGroupWhoseFieldHoldsItsTypesDefault() throws Exception {
    PortableDatatypeImpl item = new PortableDatatypeImpl();
    item.setId(900001L);
    item.setName("Item");
    item.setFoundation(Type.RECORD.getTypeId());
    item.setBase(Type.RECORD.getTypeId());
    // The bracketed group is printed only when its count field holds something other than its
    // type's default.
    item.setMask("'name'[ #'count']");
    item.setInstanceProperties(new PropertyDescriptor[] {
        new PropertyDescriptor(Type.STRING, "name"), new PropertyDescriptor(Type.INTEGER, "count") });
    // The record type is registered under the id set above so that Data.cast can look it up.
    Type type = Type.defineRecordTypeForTest(item.getId(), item, false);
    Session session = DefaultSession.getDefaultSession();
    // With name "pen" and count 3, the mask gives "pen" followed by the group " #3".
    assertEquals("pen #3", Data.cast(Type.STRING, type, new Record(type, new Object[] {"pen", 3}), session));
    // A null integer is the integer type's default, so the group is left out.
    assertEquals("pen", Data.cast(Type.STRING, type, new Record(type, new Object[] {"pen", null}), session));
  }
}
