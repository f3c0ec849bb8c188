package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 *
 *
 * ??? DictionaryOf k :: [list of String] [list of Any] -> Dictionary
 *
 * Builds a map of the first list an nested list of the second. The given list
 * is a collection of key names as a primitive value. The nested list is key
 * values matched to the key name as given in the second list.
 *
 * eg.
 *
 * designer example fn:dictionary({"name", "age"}, {"Sample Person", {"18"}})
 * enduser example fn:dictionary({"name", "age"}, {"Sample Person", {"18"}})
 */

public class DictionaryOf extends Function implements Constants {
  public static final Id FUNCTION_ID = new Id(Domain.SYS, "dictionary");
  private static final String[] EMPTY_KEYS = new String[0];
  private static final Object[] EMPTY_VALUES = new Object[0];

  @Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    final int valueLength = value.length;

    // Handle empty dictionary
    if (valueLength == 0) {
      // No arguments gives a dictionary with no keys.
      return Type.DICTIONARY.valueOf(new Dictionary(EMPTY_KEYS, EMPTY_VALUES));
    }

    // Handle singular key with null value
    if (valueLength == 1) {
      // A single argument is used as the keys, with null as the value.
      return Type.DICTIONARY.valueOf(new Dictionary(value[0], Type.NULL.valueOf(null), context));
    }

    // Handle explicit key-value for multiple values
    if (valueLength == 2) {
      // Two arguments are paired directly as keys and values.
      return Type.DICTIONARY.valueOf(new Dictionary(value[0], value[1], context));
    }

    // Handle variadic arguments with first parameter a key list and subsequent
    // parameters interpreted as a list of dictionary values.
    final int length = valueLength - 1;
    Variant[] values = new Variant[length];
    for (int i = 0; i < length; i++) {
      // Each later argument is wrapped as a Variant so values of mixed types fit in one list. For
      // example, keys {"a","b"} with 1 and "x" gives values {1, "x"}.
      values[i] = new Variant(value[i + 1]);
    }
    return Type.DICTIONARY.valueOf(new Dictionary(value[0], Type.LIST_OF_VARIANT.valueOf(values), context));
  }
}
