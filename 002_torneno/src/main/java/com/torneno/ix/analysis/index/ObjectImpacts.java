package com.torneno.ix.analysis.index;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The design objects that one object impacts: those that use it, directly or not.
 */
public class ObjectImpacts {
  private final Set<TypedUuid> impacted;

  public ObjectImpacts(Set<TypedUuid> impacted) {
    this.impacted = new LinkedHashSet<TypedUuid>(impacted);
  }

  public Set<TypedUuid> getAllTypedUuids() {
    return Collections.unmodifiableSet(impacted);
  }
}
