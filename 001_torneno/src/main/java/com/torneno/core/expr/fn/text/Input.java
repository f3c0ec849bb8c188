/*
 * Parses script text into a value through ParseText, using the context's session. With a second
 * format argument the parse follows that format and the result is cast to a timestamp; otherwise
 * the text is parsed without a format.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.ParseText;

public class Input extends PublicFunction {
  public static final String FN_NAME = "input";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    nullCheck(value, 1, 2);
    String text = (String) value[0].getValue();
    // Only the two-argument form takes the format branch; a single argument falls through to the
    // parse without a format.
    if (value.length == 2) {
      String format = (String) value[1].getValue();
      Value v = ParseText.parse(text, format, context.getSession());
      return Type.TIMESTAMP.cast(v, context.getSession());
    }
    return ParseText.parse(text, false, context.getSession());
  }
}
