/*
 * Returns the most frequent non-null number in a list, or null when there is nothing to count.
 * Counts are kept in an insertion-ordered map, so when several values tie for the highest count,
 * the one first seen in the list wins. BigNumber keys are normalised with stripTrailingZeros on
 * both get and put, so lookups and inserts use the same key form. A scalar argument is rejected
 * outright.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * find the one value that occurs most often in a list of numbers. If there is more than one mode, return the first
 */

public class Mode extends UniformDoubleOrBigRationalCondense {
  public static final String FN_NAME = "mode";

  @Override
  public Value evalScalar(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) throws ScriptException {
    throw new IllegalArgumentException("Cannot perform mode on scalar");
  }
  
  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(mode((Number[]) v.getValue()));
  }

  /**
   * Unlike Median and Min, items are not filtered through use; only nulls are skipped. Null input,
   * an empty array, or an all-null array all yield null.
   */
  public static Number mode(final Number v[]) {
    if (v == null) {
      return null;
    }
    if (v.length > 0) {
      int maximumCount = 0;
      Map<Number, Integer> countMap = new LinkedHashMapOverride<Number, Integer>();

      // the mode is simply the most numerous (frequently occurring) member of the input list
      for (int i = 0; i < v.length; i++) {
        if (v[i] != null) {
          // A value not seen before gets a null count, which is treated as 0 before incrementing.
          Integer indexCount = countMap.get(v[i]);
          if (indexCount == null)
            indexCount = 0;
          indexCount++;
          if (indexCount > maximumCount) {
            maximumCount = indexCount;
          }
          // The running maximum is updated as each count grows, so no second pass is needed to
          // find it.
          countMap.put(v[i], indexCount);
        }
      }
      // Tie example: for {3, 1, 1, 3}, both values reach count 2. The value 3 was inserted first,
      // so it is returned. For BigNumber input, the key returned is the stripped form that put
      // stored.
      for (Map.Entry<Number, Integer> entry: countMap.entrySet()) {
        if (entry.getValue() == maximumCount) {
          return entry.getKey();
        }
      }
    }
    return null;
  }

  @Override
  protected boolean isNullCheckOutput(final UniformFunctionParameters params) {
    return false;
  }
  
  /**
   * Resolve a problem with correctly handling BigNumber hashcoding
   *
   * @param <K>   The key
   * @param <V>   The value
   */
  private static class LinkedHashMapOverride<K, V> extends LinkedHashMap<K, V> implements Map<K, V> {
    /**
     * Only get and put normalise BigNumber keys. Other map methods such as containsKey see the raw
     * key, so counting must go through these two methods. If either lost the normalisation, equal
     * values would be split across entries.
     */
    public V get(final Object key) {
      if (key instanceof BigNumber) {
        BigNumber k = (BigNumber) key;
        k = k.stripTrailingZeros();
        return super.get(k);
      } else {
        return super.get(key);
      }
    }

    public V put(final K key, final V value) {
      if (key instanceof BigNumber) {
        BigNumber k = (BigNumber) key;
        k = k.stripTrailingZeros();
        return super.put((K) k, value);
      } else {
        return super.put(key, value);
      }
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
