package com.appian.dl.repo;

import java.util.Objects;

/**
 * Stands in for the maker's data layer reference (com.appian.dl.repo.TypedRefImpl). Two references
 * are equal when type, id and uuid are.
 */
public class TypedRefImpl<T, I> implements TypedRef<T, I> {
  private final T type;
  private final I id;
  private final String uuid;

  public TypedRefImpl(T type, I id, String uuid) {
    this.type = type;
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public T getType() {
    return type;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TypedRef)) {
      return false;
    }
    TypedRef<?, ?> other = (TypedRef<?, ?>) o;
    return Objects.equals(type, other.getType()) && Objects.equals(id, other.getId()) && Objects.equals(uuid, other.getUuid());
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id, uuid);
  }

  @Override
  public String toString() {
    return "TypedRef[type=" + type + ", id=" + id + ", uuid=" + uuid + "]";
  }
}
