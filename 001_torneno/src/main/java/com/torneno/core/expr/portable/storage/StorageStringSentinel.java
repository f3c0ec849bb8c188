/*
 * Reads strings from JSON and swaps any string equal to a Sentinels path for that sentinel's own
 * path instance. It opts out of interning and pairs with StorageStringSentinelArray for arrays.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;

import java.io.IOException;

/**
 * Strings read from JSON that match a sentinel path are replaced by the sentinel's own path instance.
 */
public class StorageStringSentinel extends StorageString {

  private static final StorageStringSentinel INSTANCE = new StorageStringSentinel();
  private static final long serialVersionUID = 1L;

  protected StorageStringSentinel() {}

  public static StorageStringSentinel getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageStringSentinelArray getArrayStorage() {
    return StorageStringSentinelArray.getInstance();
  }

  private static final String intern(String value) {
    // Linear scan over every sentinel; a null input matches none and is returned as null.
    for (Sentinels sentinel : Sentinels.values()) {
      if (sentinel.path().equals(value)) {
        return sentinel.path();
      }
    }
    return value;
  }

  @Override
  public boolean isInternable() {
    // Reports itself as not internable, and internedStorageValueOf returns null for every input.
    return false;
  }

  @Override
  public String internedStorageValueOf(Type<String> expectedType, Object value) {
    return null;
  }

  @Override
  public String fromJson(Type type, JsonReader reader) throws IOException {
    return intern(reader.nextString());
  }
}
