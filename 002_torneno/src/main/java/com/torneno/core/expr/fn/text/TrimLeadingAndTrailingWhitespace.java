/*
 * Removes leading and trailing characters with code U+0020 or below, such as spaces, tabs and
 * newlines, using String.trim; interior characters are left unchanged.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

public class TrimLeadingAndTrailingWhitespace extends UniformStringNoNullCheck {
  public final static String FN_NAME = "trimLeadingAndTrailingWhitespace_appian_internal";

  @Override
  public String op(String item) {
    return item.trim();
  }
}
