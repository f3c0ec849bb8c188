/*
 * Checks how MinimalLocalization turns a double into text: seven significant digits, exponent form
 * beyond them, negative zero and NaN.
 */
package com.torneno.environments.minimal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MinimalLocalizationTest {
  private final MinimalLocalization localization = new MinimalLocalization();

  @Test
  public void decimalsKeepSevenSignificantDigitsAndUseExponentsBeyondThem() {
    assertEquals("0.3333333", localization.castDoubleToString(1.0 / 3));
    assertEquals("1234567", localization.castDoubleToString(1234567.4));
    // Eight integer digits exceed seven significant digits, so the value is rounded to 1.234568
    // and given an exponent of +07.
    assertEquals("1.234568e+07", localization.castDoubleToString(12345678.9));
    assertEquals("1.2345e-05", localization.castDoubleToString(0.000012345));
    // The sign of negative zero is kept.
    assertEquals("-0", localization.castDoubleToString(-0.0));
    assertEquals("0n", localization.castDoubleToString(Double.NaN));
  }
}
