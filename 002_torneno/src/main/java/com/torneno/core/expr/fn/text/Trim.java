/*
 * Trims space characters at both ends and collapses each interior run of spaces to one. Only ' '
 * counts; tabs and other whitespace are kept.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

public class Trim extends UniformStringNoNullCheck {
  public String op(String item) {
    StringBuilder sb = new StringBuilder();
    int length = item.length();
    boolean whitespaceOkay = false;
    // Trailing spaces are cut off first, so the loop below never appends a final space.
    while (0 < length && ' ' == item.charAt(length - 1)) {
      --length;
    }
    for (int i = 0; i < length; ++i) {
      char ch = item.charAt(i);
      // whitespaceOkay starts false, so leading spaces are dropped, and it resets after one space
      // is kept. For example, "  a   b  " becomes "a b", and an all-space string becomes "".
      if (ch == ' ') {
        if (whitespaceOkay) {
          sb.append(ch);
          whitespaceOkay = false;
        }
      } else {
        sb.append(ch);
        whitespaceOkay = true;
      }
    }
    return sb.toString();
  }
}
