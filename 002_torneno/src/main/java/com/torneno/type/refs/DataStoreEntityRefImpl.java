/*
 * Holds an immutable pair of data store entity keys and gives it value equality, so two references
 * with the same id and uuid match in sets and maps.
 */
package com.torneno.type.refs;

import java.util.Objects;

/**
 * A reference to an entity of a data store; either key may be null when it is not known.
 */
public class DataStoreEntityRefImpl implements DataStoreEntityRef {

  private final String id;
  private final String uuid;

  public DataStoreEntityRefImpl(String id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public DataStoreEntityRef build(String id, String uuid) {
    return new DataStoreEntityRefImpl(id, uuid);
  }

  @Override
  public boolean equals(Object obj) {
    // Null and any object that is not a DataStoreEntityRefImpl fail this check, so another
    // DataStoreEntityRef with the same keys is still never equal.
    if (!(obj instanceof DataStoreEntityRefImpl)) {
      return false;
    }
    DataStoreEntityRefImpl other = (DataStoreEntityRefImpl) obj;
    return Objects.equals(id, other.id) && Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }

  @Override
  public String toString() {
    return "DataStoreEntityRef[id=" + id + ", uuid=" + uuid + "]";
  }
}
