package com.torneno.ix.analysis.index;

import java.util.Map;
import java.util.Set;

/**
 * The index of which design objects use which.
 */
public interface ObjectRelationshipsService {
  /**
   * For each of the objects, the objects of the given kinds that it impacts.
   */
  Map<TypedUuid, ObjectImpacts> getImpactsFiltered(Set<TypedUuid> objects, Set<IaType> impactedTypes);
}
