package com.appian.dl.repo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's data layer reference helpers (com.appian.dl.repo.TypedRefs).
 */
public final class TypedRefs {
  private TypedRefs() {
  }

  /**
   * The uuids of the references grouped by type, types and uuids in the order first met.
   */
  public static <T, I> Map<T, List<String>> getUuidsByType(Iterable<? extends TypedRef<T, I>> refs) {
    Map<T, List<String>> uuidsByType = new LinkedHashMap<T, List<String>>();
    for (TypedRef<T, I> ref : refs) {
      List<String> uuids = uuidsByType.get(ref.getType());
      if (uuids == null) {
        uuids = new ArrayList<String>();
        uuidsByType.put(ref.getType(), uuids);
      }
      uuids.add(ref.getUuid());
    }
    return uuidsByType;
  }
}
