/*
 * A reaction keyed console that writes its first argument's string form to standard output as
 * UTF-8 bytes, with no newline added, and returns true.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.io.IOException;
import java.nio.charset.Charset;

final class ConsoleLogReaction implements ReactionFunction {

  public final static String CONSOLE_KEY = "console";

  @Override
  public Value activate(Value[] args) {
    // An IOException from the write is rethrown unchecked as an ExpressionRuntimeException.
    try {
      System.out.write(String.valueOf(args[0]).getBytes(Charset.forName("UTF-8")));
    } catch (IOException e) {
      throw new ExpressionRuntimeException(e);
    }
    return Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
  }

  @Override
  public String getKey() {
    return CONSOLE_KEY;
  }
}
