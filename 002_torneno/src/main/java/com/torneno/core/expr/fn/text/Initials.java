/*
 * Reduces a string to its uppercase characters in order, so "Hello World" gives "HW". Digits and
 * spaces are dropped, and a string with no uppercase letters gives an empty string.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

public class Initials extends UniformStringNoNullCheck {
  @Override
  public String op(String item) {
    return initials(item);
  }

  public static String initials(String x) {
    // Null input yields null
    if (x == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    int length = x.length();
    for (int i = 0; i < length; i++) {
      char ch = x.charAt(i);
      if (Character.isUpperCase(ch)) {
        sb.append(ch);
      }
    }
    return sb.toString();
  }
}
