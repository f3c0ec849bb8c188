/*
 * Names a design object by the pair of its IaType and uuid. Two instances are equal when both
 * parts match, so they work as set and map keys, and the static helper pulls out only the uuids.
 */
package com.torneno.ix.analysis.index;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A design object named by its kind and its uuid.
 */
public final class TypedUuid {
  private final IaType type;
  private final String uuid;

  public TypedUuid(IaType type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  public IaType getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * The uuids of the objects, in their order, each once.
   */
  public static Set<String> getUuids(Collection<TypedUuid> typedUuids) {
    // The LinkedHashSet keeps first-seen order and drops repeats: [DATA_TYPE:a, FREEFORM_RULE:a,
    // DATA_TYPE:b] gives [a, b].
    Set<String> uuids = new LinkedHashSet<String>();
    for (TypedUuid typedUuid : typedUuids) {
      uuids.add(typedUuid.getUuid());
    }
    return uuids;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof TypedUuid && type == ((TypedUuid) other).type
        && Objects.equals(uuid, ((TypedUuid) other).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, uuid);
  }

  @Override
  public String toString() {
    return type + ":" + uuid;
  }
}
