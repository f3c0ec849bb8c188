package com.torneno.core.data;

import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.Value;

/**
 * The role of this class is to extend the use of ImmutableDictionary without changing the API of ImmutableDictionary.
 */
public final class ImmutableDictionaryJsonFriend {

  private ImmutableDictionaryJsonFriend() {
    // Utility class
  }

  /**
   * Creates an ImmutableDictionary from raw parameters while preserving unions (which should not be flattened).
   */
  @Deprecated
  public static ImmutableDictionary ofImmutableDictionaryFromJson(String[] keysArray, Value[] valuesArray, KeysConfig keysConfig) {
    // Lets callers outside this package reach the package-private factory. Values are only
    // unwrapped from variants, not converted to runtime values.
    return ImmutableDictionary.ofValuesPreservingUnions(keysArray, valuesArray, keysConfig);
  }
}
