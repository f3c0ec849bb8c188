package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;

import java.util.Map;
import java.util.Set;

/**
 * Reads typed values stored under {@link DataProtocolKey}s.
 */
public interface ReadDataProtocol {

  /**
   * Whether a key is known to hold a value, known to be new, or not yet checked.
   */
  enum KeyStatus {
    NEW,
    CONTAINED,
    UNKNOWN;

    public boolean isNew() {
      return this == NEW;
    }

    public boolean isContained() {
      return this == CONTAINED;
    }

    public boolean isUnknown() {
      return this == UNKNOWN;
    }

    /**
     * An UNKNOWN status is checked against the protocol; the others are returned as they are.
     */
    public KeyStatus resolve(ReadDataProtocol readDataProtocol, DataProtocolKey key) {
      if (this != UNKNOWN) {
        return this;
      }
      return readDataProtocol.containsKey(key) ? CONTAINED : NEW;
    }
  }

  /**
   * @return the value under the key, an empty box when the key holds nothing
   */
  <T> Box<T> select(DataProtocolKey key, Type<T> type);

  /**
   * @return the values of the keys that hold one
   */
  <T> Map<DataProtocolKey, T> select(DataProtocolKey[] keys, Type<T> type);

  Set<String> selectAllBasesInScope(String scope);

  boolean containsKey(DataProtocolKey key);

  /**
   * One answer per key; a null key is not contained.
   */
  default boolean[] containsKeys(DataProtocolKey[] keys) {
    boolean[] contained = new boolean[keys.length];
    for (int i = 0; i < keys.length; i++) {
      contained[i] = keys[i] != null && containsKey(keys[i]);
    }
    return contained;
  }

  /**
   * @return the counter under the key, 0 when it holds none
   */
  int getAtomicCounter(DataProtocolKey key);
}
