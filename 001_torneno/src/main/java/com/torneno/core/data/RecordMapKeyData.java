package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

import java.util.List;

/**
 * An abstract representation of field and relationship key storage and display names
 */
public interface RecordMapKeyData {
  /**
   * @return The type of the key in the RecordType.
   */
  Type getType();

  /**
   * @return The UUID for the key in the RecordType
   */
  String getUuid();

  /**
   * @return The key used for storage
   */
  String getStorageKey();

  /**
   * @return A user facing key.
   */
  String getDisplayKey();

  /**
   * @return The relationship path leading to this key.
   */
  List<String> getRelationshipPath();
}
