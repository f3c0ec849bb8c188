/*
 * Collapses each run of regex whitespace in the argument, tabs and newlines included, to one space
 * and then trims the ends. For example " a\t\nb " becomes "a b".
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.regex.Pattern;

public class TrimWhitespace extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "trimWhitespace");
  private static final int STRING_INDEX = 0;
  /**
   * The pattern is compiled once and shared by every call.
   */
  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    String input = Type.STRING.castStorage(value[STRING_INDEX], context);
    String replaced = WHITESPACE_PATTERN.matcher(input).replaceAll(" ");
    return Type.STRING.valueOf(replaced.trim());
  }

}
