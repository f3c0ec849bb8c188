package com.torneno.core.util;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Merge two Appian maps recursively.
 *
 * Merge works as follows:
 * 1. Places all values from lhs into a new merged map
 * 2. Iterates through rhs
 *  - If the current key does not exist in lhs, place the rhs value into the merged map.
 *  - If the current value for both the lhs and rhs is a map, recursively merge both maps.
 *  - If the current value for both the lhs and rhs is a list and lists are not overridden, place the
 *    rhs list followed by the lhs list into the merged map.
 *  - Otherwise, overwrite lhs with the rhs value and place it in the merged map.
 */
public final class MapMerger {

  private MapMerger() {}

  public static ImmutableDictionary merge(AbstractAppianMap<? extends Value> lhs, AbstractAppianMap<? extends Value> rhs) {
    return merge(lhs, rhs, false);
  }

  /**
   * Null lhs or rhs is treated as an empty map, so merge(null, null) returns an empty dictionary.
   * Keys found only in lhs keep their value. Every rhs key is written with the value from
   * mergeValues.
   */
  public static ImmutableDictionary merge(AbstractAppianMap<? extends Value> lhs, AbstractAppianMap<? extends Value> rhs, boolean overrideLists) {
    final FluentImmutableDictionary builder = FluentImmutableDictionary.create();
    lhs = lhs == null ? ImmutableDictionary.empty() : lhs;
    rhs = rhs == null ? ImmutableDictionary.empty() : rhs;

    // All lhs keys are written first. The rhs loop then writes the merged value for any key the
    // two sides share.
    for (final Map.Entry<String, ? extends Value> entry : lhs.entrySet()) {
      final String key = entry.getKey();
      final Value lhsValue = lhs.get(key);
      builder.put(key, lhsValue);
    }

    for (final Map.Entry<String, ? extends Value> entry : rhs.entrySet()) {
      final String key = entry.getKey();
      final Value rhsValue = entry.getValue();
      // This is null when lhs lacks the key. mergeValues then returns rhsValue unchanged, because
      // a null counts as neither a dictionary nor a list.
      final Value lhsValue = lhs.get(key);
      final Value mergedValue = mergeValues(lhsValue, rhsValue, overrideLists);

      builder.put(key, mergedValue);
    }

    return builder.toImmutableDictionary();
  }

  /**
   * Merge two Values. Dictionaries are merged recursively; if both values are lists and lists are not
   * overridden, the lists are appended together (rhsList + lhsList); otherwise the rhs value is returned.
   */
  private static Value mergeValues(Value lhsValue, Value rhsValue, boolean overrideLists) {
    boolean isLhsDictionary = isDictionary(lhsValue);
    boolean isRhsDictionary = isDictionary(rhsValue);
    if (isLhsDictionary && isRhsDictionary) {
      // The recursion passes the same overrideLists flag, so the list rule applies at every depth.
      // The result is wrapped back as a MAP value.
      Value lhsInner = lhsValue.isVariant() ? (Value) lhsValue.getValue() : lhsValue;
      Value rhsInner = rhsValue.isVariant() ? (Value) rhsValue.getValue() : rhsValue;
      ImmutableDictionary mergedDictionary = merge((AbstractAppianMap<? extends Value>) lhsInner.getValue(), (AbstractAppianMap<? extends Value>) rhsInner.getValue(),
          overrideLists);
      return Type.MAP.valueOf(mergedDictionary);
    } else if (!overrideLists & isList(lhsValue) && isList(rhsValue)) {
      return mergeLists(lhsValue, rhsValue);
    } else {
      // Every other mix takes rhs, including a null rhs value. Example: lhs {a: [1]}, rhs {a: 5}
      // gives {a: 5}.
      return rhsValue;
    }
  }

  private static boolean isList(final Value listValue) {
    boolean isNull = listValue == null || listValue.isNull();

    if (isNull) {
      return false;
    }

    return listValue.getType().isListType();
  }

  // Given two lists, returns a new list that contains the RHS list followed by the LHS list.
  private static Value mergeLists(final Value lhsValue, final Value rhsValue) {
    // Both sides are read as lists of variant, so the result is a list of variant even when both
    // inputs share a narrower list type. Example: rhs [3, 4] and lhs [1, 2] give [3, 4, 1, 2].
    Session session = DefaultSession.getDefaultSession();
    Variant[] lhsList = Type.LIST_OF_VARIANT.castStorage(lhsValue, session);
    Variant[] rhsList = Type.LIST_OF_VARIANT.castStorage(rhsValue, session);
    List<Variant> result = new ArrayList<>(Arrays.asList(rhsList));
    result.addAll(Arrays.asList(lhsList));

    return Type.LIST_OF_VARIANT.valueOf(result.toArray(new Variant[] {}));
  }

  private static boolean isDictionary(Value value) {
    if (value == null || value.isNull()) {
      return false;
    }

    // Unwrap a value nested in a variant before checking its type
    value = value.isVariant() ? (Value) value.getValue(): value;
    Type type = value.getType();

    // DICTIONARY and MAP both count, so a dictionary on one side and a map on the other still
    // merge recursively.
    return Type.isOneOf(type, Type.DICTIONARY, Type.MAP);
  }

}
