/*
 * Holds a user's numeric id and uuid as an immutable pair that compares by value, so equal keys
 * give equal hash codes and match in hash-based collections.
 */
package com.torneno.type.refs;

import java.util.Objects;

/**
 * A reference to a user.
 */
public class UserRefImpl implements UserRef {

  private final Long id;
  private final String uuid;

  public UserRefImpl(Long id, String uuid) {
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
  public UserRef build(Long id, String uuid) {
    return new UserRefImpl(id, uuid);
  }

  @Override
  public boolean equals(Object obj) {
    // Null and objects of any other class fail here.
    if (!(obj instanceof UserRefImpl)) {
      return false;
    }
    UserRefImpl other = (UserRefImpl) obj;
    return Objects.equals(id, other.id) && Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }
}
