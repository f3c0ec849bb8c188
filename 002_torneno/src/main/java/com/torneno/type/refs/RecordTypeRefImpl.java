/*
 * Holds the numeric id and uuid of a record type as an immutable pair with value equality; two
 * references are equal when both keys match, with nulls matching nulls as Objects.equals treats
 * them.
 */
package com.torneno.type.refs;

import java.util.Objects;

/**
 * A reference to a record type.
 */
public class RecordTypeRefImpl implements RecordTypeRef {

  private final Long id;
  private final String uuid;

  public RecordTypeRefImpl(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public RecordTypeRef build(Long id, String uuid) {
    // Makes a new reference from the arguments alone; this instance's own keys play no part.
    return new RecordTypeRefImpl(id, uuid);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RecordTypeRefImpl)) {
      return false;
    }
    RecordTypeRefImpl other = (RecordTypeRefImpl) obj;
    return Objects.equals(id, other.id) && Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }
}
