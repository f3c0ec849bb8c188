package com.torneno.core.data;

import java.util.LinkedHashMap;

/**
 * Used to store a LinkedHashMap with additional hidden properties that are not visible during Java
 * iteration and cannot collide with actual dictionary keys.
 *
 */
public final class LinkedHashMapWithAttributes<K, V> extends LinkedHashMap<K, V> {
  final ImmutableDictionary hiddenAttributes;

  public LinkedHashMapWithAttributes(ImmutableDictionary hiddenAttributes) {
    // RecordMap instances are rejected as hidden attributes.
    if (hiddenAttributes instanceof RecordMap) {
      throw new IllegalArgumentException("Cannot set RecordMap as hidden attributes of LinkedHashMapWithAttributes");
    }

    // Null becomes an empty dictionary, so getHiddenAttributes never returns null.
    this.hiddenAttributes = hiddenAttributes == null ? ImmutableDictionary.empty() : hiddenAttributes;
  }

  public ImmutableDictionary getHiddenAttributes() {
    return hiddenAttributes;
  }
}
