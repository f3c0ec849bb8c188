/*
 * Builds a dictionary value from the first argument's keys, with the form chosen by argument
 * count. No arguments give an empty dictionary, one pairs the keys with a null value, and two pair
 * the keys with the second argument.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class DictionaryOf extends PublicFunction {
  public static final Id FN_ID = new Id(Domain.SYS, "dictionary");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    int valueLength = value.length;

    if (valueLength == 0) {
      // Empty dictionary
      return Dictionary.empty();
    } else if (valueLength == 1) {
      // Keys only dictionary
      return Type.DICTIONARY.valueOf(new Dictionary(value[0], Type.NULL.valueOf(null), context));
    } else if (valueLength == 2) {
      // Key-value dictionary
      return Type.DICTIONARY.valueOf(new Dictionary(value[0], value[1], context));
    } else {
      // Multi-value dictionary
      int length = valueLength - 1;
      // From three arguments on, all arguments after the first are wrapped as variants in one
      // list; for example, dictionary(k, a, b, c) passes the list [a, b, c] of length 3 as values.
      Variant[] values = new Variant[length];
      for (int i = 0; i < length; i++) {
        values[i] = new Variant(value[i + 1]);
      }
      return Type.DICTIONARY.valueOf(new Dictionary(value[0], Type.LIST_OF_VARIANT.valueOf(values), context));
    }
  }
}
