/*
 * Finds the most frequent non-null value in a list. It counts occurrences in an insertion-ordered
 * map, then returns the first key whose count equals the highest count seen. A scalar input raises
 * an error, and a null array, an empty list or a list of only nulls returns null.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class Mode extends UniformDoubleOrBigRationalCondense {
  
  
  @Override
  protected boolean isNullCheckOutput(UniformFunctionParameters args) {
    return false;
  }

  @Override
  public Value evalScalar(Value parameter, AppianScriptContext ctx, UniformFunctionParameters args) throws ScriptException {
    throw new IllegalArgumentException("Cannot perform mode on scalar");
  }

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(mode(left.<Number[]> getValue()));
  }

  public static Number mode(Number[] array) {
    if (array == null) {
      return null;
    }
    if (array.length > 0) {
      // insertion order is kept, so ties resolve to the first value seen
      Map<Number, Integer> countMap = new LinkedHashMapOverride<Number, Integer>();
      // The highest count is tracked while counting, so the second loop only has to find the first
      // key that reaches it.
      int maximumCount = 0;
      for (int i = 0; i < array.length; i++) {
        Number item = array[i];
        if (item != null) {
          // Keys are matched by the map's equality, after BigRational keys are normalized by the
          // map class below.
          Integer indexCount = countMap.get(item);
          if (indexCount == null) {
            indexCount = 0;
          }
          indexCount = indexCount + 1;
          if (indexCount.intValue() > maximumCount) {
            maximumCount = indexCount;
          }
          countMap.put(item, indexCount);
        }
      }
      // countMap now holds the number of occurrences of each value
      for (Map.Entry<Number, Integer> e : countMap.entrySet()) {
        // For 2, 5, 5, 2, both values reach a count of 2, and 2 was inserted first, so 2 is
        // returned.
        if (e.getValue().intValue() == maximumCount) {
          return e.getKey();
        }
      }
    }
    return null;
  }

  /**
   * Passes BigRational keys through stripTrailingZeros on both get and put, so a lookup and a
   * store use the same key form; all other keys go straight to LinkedHashMap.
   */
  private static class LinkedHashMapOverride<K, V> extends LinkedHashMap<K, V> implements Map<K, V> {
    @Override
    public V get(Object key) {
      if (key instanceof BigRational) {
        BigRational k = (BigRational) key;
        k = k.stripTrailingZeros();
        return super.get(k);
      } else {
        return super.get(key);
      }
    }

    @Override
    public V put(K key, V value) {
      if (key instanceof BigRational) {
        BigRational k = (BigRational) key;
        k = k.stripTrailingZeros();
        // The stripped form is what is stored, so mode returns that form of a BigRational rather
        // than the item as it was given.
        return super.put((K) k, value);
      } else {
        return super.put(key, value);
      }
    }
  }
}
