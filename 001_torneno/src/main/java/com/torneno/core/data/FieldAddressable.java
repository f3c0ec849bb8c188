package com.torneno.core.data;

import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Provides the necessary structure to address elements (of type &lt;T&gt;)
 * of an underlying array.
 */
public interface FieldAddressable<T> extends StorageFieldAddressable<T>, ValueFieldAddressable, Nullable
{
  /**
   * Sentinel index of -1, a value no array position can take.
   */
  public static final int NOT_FOUND_INDEX = -1;
  static final int DEFAULT_HASH_CODE = Integer.MIN_VALUE;
  /**
   * Kept distinct from DEFAULT_HASH_CODE so it can stand in for a computed hash that would
   * otherwise equal the default.
   */
  static final int SUBSTITUTE_FOR_DEFAULT_HASH_CODE = Integer.MAX_VALUE;

  /**
   * Sets the selector name used when translated by j2objc.
   */
  /**
   * @return the storage value under the key, as Map.get gives it
   */
  public Object get(Object key);

  @com.google.j2objc.annotations.ObjectiveCName("type")
  public Type getType(int index);

  @com.google.j2objc.annotations.ObjectiveCName("index")
  public int getIndex(String key);

  public int size();

  public KeysOptimized keys();

  @com.google.j2objc.annotations.ObjectiveCName("keysAsValue")
  public Value getKeysAsValue();

  @Override
  public FieldAddressable clone();

  /**
   * Access the hidden attributes of this value.
   *
   * @return the hidden attributes of this value if any, null otherwise
   */
  public ImmutableDictionary getHiddenAttributes();

}
