/*
 * Writes the text of the first argument to standard output and returns boolean true, under the key
 * "console".
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;
import java.nio.charset.Charset;

public final class ConsoleLogReaction implements ReactionFunction {

  public static final String CONSOLE_KEY = "console";

  @Override
  public Value activate(Value[] args) {
    try {
      // Needs at least one argument; the argument's string form is written as UTF-8 bytes with no
      // newline added.
      System.out.write(String.valueOf(args[0]).getBytes(Charset.forName("UTF-8")));
    } catch (IOException ioe) {
      throw new ExpressionRuntimeException(ioe);
    }
    // Returns true after any successful write; an IOException is raised as an
    // ExpressionRuntimeException instead.
    return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  }

  @Override
  public String getKey() {
    return CONSOLE_KEY;
  }

}
