/*
 * Parses a text argument into a value. With a second format argument the parsed value is cast to a
 * timestamp; otherwise the text is parsed with the session and returned uncast.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.ParseText;

public class Input extends Function {
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // The bounds 1 and 2 match the one- and two-argument paths below.
    nullCheck(value, 1, 2);

    String text = (String) value[0].getValue();

    if (value.length == 2) {
      String format = (String) value[1].getValue();
      Value v = ParseText.parse(text, format);
      return Type.TIMESTAMP.cast(v, context.getSession());
    }

    return ParseText.parse(text, false, context.getSession());
  }
}
