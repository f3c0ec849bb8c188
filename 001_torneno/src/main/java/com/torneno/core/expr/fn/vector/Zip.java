/*
 * Builds a dictionary by pairing a keys argument with a values argument by position, after passing
 * each through Flatten.flatten. Null arguments and lists of unequal length throw
 * IllegalArgumentException.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Zip extends Function {
  public static final String FN_NAME = "zip";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Argument names in positional order: the keys list comes first and the values list second.
   */
  private static final String[] KEYWORDS = { "keys", "values" };

  public Zip() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    check(value, 2, 2);

    // A null argument fails the call instead of producing a null or empty dictionary.
    if (value[0].isNull() || value[1].isNull()) {
      throw new IllegalArgumentException("Null arguments are not allowed");
    }

    Value<?> keyList = Flatten.flatten(context, value[0]);
    Value<?> valueList = Flatten.flatten(context, value[1]);

    // Lengths are compared after flattening, so nested lists are counted by their flattened
    // elements.
    if (keyList.getLength() != valueList.getLength()) {
      throw new IllegalArgumentException("Both lists must have the same length");
    }

    String[] keyArr = new String[keyList.getLength()];
    for (int i = 0; i < keyArr.length; i++) {
      // Each key is the toString form of its element Value, so keys that are not text still end up
      // as strings.
      keyArr[i] = keyList.getElementAt(i).toString();
    }

    // Values pass in as the flattened list's underlying value, in the same order as keyArr.
    return Type.DICTIONARY.valueOf(new Dictionary(keyArr, valueList.getValue()));
  }

}
