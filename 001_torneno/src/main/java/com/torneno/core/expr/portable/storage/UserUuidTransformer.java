package com.torneno.core.expr.portable.storage;

import java.util.Map;

/**
 * Transforms a user identifier string.
 */
@FunctionalInterface
public interface UserUuidTransformer {

  String transform(String input);

  /**
   * Implementation of {@link UserUuidTransformer} backed by a map; inputs without an entry are returned unchanged.
   */
  class MapUserUuidTransformer implements UserUuidTransformer {

    private final Map<String, String> uuidUserMap;

    public MapUserUuidTransformer(Map<String, String> uuidUserMap) {
      this.uuidUserMap = uuidUserMap;
    }

    /**
     * Inputs without an entry pass through unchanged. The map is kept by reference, so later
     * changes to it affect transform.
     */
    @Override
    public String transform(String input) {
      return uuidUserMap.getOrDefault(input, input);
    }
  }
}
