/*
 * Builds an immutable map from a keys argument and an optional values argument, given either by
 * position or by the keys and values keywords. When values are absent, each key is paired with a
 * boolean true. All work runs inside eval0 between BODY metric start and stop; the plain eval
 * throws.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.Arrays;

/**
 * Creates a map from a list of keys and a list of values. When no values are given,
 * every key is mapped to true.
 */
public class MapFromLists extends PublicFunction {

  public static final Id FN_ID = new Id(Domain.SYS, "mapFromLists");
  private static final String KEYS = "keys";
  private static final String VALUES = "values";

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      if (keywords == null) {
        // By position, one argument is keys only. Two or more use the first two, wrapping scalars
        // into one-element lists, and ignore the rest. Zero give an empty map.
        if (value.length == 1) {
          return autoFillMapValuesToTrue(value[0]);
        } else if (value.length >= 2) {
          return Type.MAP.valueOf(new ImmutableDictionary(convertToList(value[0]), convertToList(value[1])));
        }
        return Type.MAP.valueOf(new ImmutableDictionary(new String[0], new Value[0]));
      }
      //Handle when 1 or more keywords supplied
      Value keysVal = null;
      Value valuesVal = null;
      int sz = keywords.length;
      int valSz = value.length;

      // Each keyword at index i takes value[i], and unrecognized keywords are skipped. A repeated
      // keys or values keyword keeps the later one. A keyword with no matching value yields null,
      // as if it were absent.
      for (int i = 0; i < sz; ++i) {
        if (KEYS.equals(keywords[i]))
          keysVal = getIndexedValue(value, valSz, i);
        else if (VALUES.equals(keywords[i]))
          valuesVal = getIndexedValue(value, valSz, i);
      }

      //If keys exist, create map, else return an empty map
      if (keysVal != null) {
        // Without keys the map is empty even when values were given; keys without values map every
        // key to true.
        if (valuesVal != null) {
          return Type.MAP.valueOf(new ImmutableDictionary(keysVal, valuesVal));
        }
        return autoFillMapValuesToTrue(keysVal);
      }
      return Type.MAP.valueOf(new ImmutableDictionary(new String[0], new Value[0]));
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  private Value getIndexedValue(Value[] value, int valLength, int index) {
    if (index < valLength) {
      return value[index];
    }
    return null;
  }

  /**
   * Null or NULL-typed values pass through untouched. A scalar such as 5 becomes a one-element
   * list of its type, [5]. Lists are returned as is.
   */
  private Value convertToList(Value value) {
    if (value == null || value.getType() == Type.NULL)
      return value;
    Type valueType = value.getType();
    if (!valueType.isListType()) {
      return valueType.listOf().valueOf(new Object[]{value.getValue()});
    }
    return value;
  }

  private Value autoFillMapValuesToTrue(Value keysVal) {
    Type valueType = keysVal.getType();
    Value keysList;
    Integer[] valuesList;
    if (valueType.isListType()) {
      Object rawValue = keysVal.getValue();
      // A list-typed value must hold an Object array with at least one element; otherwise
      // IllegalArgumentException is thrown.
      if (!(rawValue instanceof Object[])) {
        throw new IllegalArgumentException("Expected list of values when creating map from list, received scalar");
      }
      int size = ((Object[])rawValue).length;
      if (size < 1) {
        throw new IllegalArgumentException("Expect non-empty value for key when creating map");
      }
      keysList = keysVal;
      valuesList = new Integer[size];
      // The boolean list is filled with the integer 1 for true: three keys yield the values [1, 1,
      // 1].
      Arrays.fill(valuesList, 1);
    } else {
      // A scalar key becomes a one-element list paired with a single true.
      keysList = valueType.listOf().valueOf(new Object[]{keysVal.getValue()});
      valuesList = new Integer[1];
      valuesList[0] = 1;
    }
    return Type.MAP.valueOf(new ImmutableDictionary(keysList, Type.LIST_OF_BOOLEAN.valueOf(valuesList)));
  }

  @Override
  public Value eval(EvalPath path, Value[] args, AppianScriptContext asc) {
    throw new UnsupportedOperationException("Eval should never be called on " + FN_ID);
  }
}
