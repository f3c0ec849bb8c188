package com.torneno.environments.core;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SizeCalculatingMap<K, V extends CanCalculateByteSize> extends ConcurrentHashMap<K, V>
                                                                   implements CanCalculateByteSize, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Computes the total byte size of all keys and values in the map.
   * Key byte size is computed based on type: String keys count
   * length times 2, byte[] keys their length, CanCalculateByteSize keys
   * their own size, and any other keys 1.
   */
  @Override
  public int getSizeInBytes() {
    int bytes = 0;
    // Iteration over a ConcurrentHashMap is weakly consistent, so entries changed during the sum
    // may or may not be counted.
    for (Map.Entry<K,V> entry : entrySet()) {
      bytes += calculateKeySizeInBytes(entry.getKey());
      bytes += entry.getValue().getSizeInBytes();
    }
    return bytes;
  }

  /**
   * Example: key "ab" counts 4 bytes, a 3-byte array key counts 3, and an Integer key counts 1.
   */
  private int calculateKeySizeInBytes(K key) {
    if (key instanceof String) {
      return ((String) key).length() * 2;
    }
    else if (key instanceof byte[]) {
      return ((byte[]) key).length;
    }
    else if (key instanceof CanCalculateByteSize) {
      return ((CanCalculateByteSize) key).getSizeInBytes();
    }
    else {
      return 1;
    }
  }

}
