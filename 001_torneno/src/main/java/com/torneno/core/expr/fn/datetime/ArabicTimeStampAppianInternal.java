/*
 * Formats one or more timestamps as date-time or date-only strings for right-to-left text. eval
 * casts the first argument to a timestamp list, reads an optional date-only flag and clones the
 * matching shared pattern. It then brackets each formatted value with direction marks and returns
 * a string list with one entry per input timestamp.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class ArabicTimeStampAppianInternal extends PublicFunction {
  public static final String FN_NAME = "arabictimestamp_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * These shared patterns are never formatted with directly; eval works on a clone.
   */
  private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("HH:mm yyyy-M-d");
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-M-d");

  private static final char UNICODE_LTR = '\u200e';
  public static final char UNICODE_RTL = '\u200f';

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 2);
    // A Java null first argument throws NullPointerException with this message.
    Objects.requireNonNull(value[0], "Passed in a null set of timestamps");

    Double[] timestamps = Type.LIST_OF_TIMESTAMP.castStorage(value[0], context.getSession());
    boolean dateOnly = false;
    // A missing or null second argument leaves dateOnly false, which selects the hour-and-minute
    // pattern.
    if (value.length > 1 && !Value.isNull(value[1])) {
      dateOnly = value[1].booleanValue();
    }
    // SimpleDateFormat holds mutable state, so cloning gives each call its own instance instead of
    // sharing the static ones across threads.
    SimpleDateFormat formatter = (SimpleDateFormat) (dateOnly ? DATE_FORMAT : DATETIME_FORMAT).clone();
    String[] outputs = new String[timestamps.length];
    for (int i = 0; i < timestamps.length; ++i) {
      // Each output is the pattern result between a left-to-right mark and a right-to-left mark.
      // Month and day are not zero-padded.
      outputs[i] = UNICODE_LTR + formatter.format(Cast.toJavaTimestamp(timestamps[i])) + UNICODE_RTL;
    }
    return Type.LIST_OF_STRING.valueOf(outputs);
  }
}
