/*
 * Storage for arrays of Actor, whose elements use StorageActor; the storage class is Actor[] and
 * the default is the empty array shared with StorageActor.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Actor;

/**
 * Storage of an array of {@link Actor}
 */
public final class StorageActorArray extends StorageArray<Actor> {
  private static final long serialVersionUID = 1L;

  private final static StorageActorArray INSTANCE = new StorageActorArray();

  private StorageActorArray() {
  }

  public static StorageActorArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageActor getComponentStorage() {
    return StorageActor.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return Actor[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Actor[];
  }

  @Override
  public Actor[][] newArray(int size) {
    // Only the outer dimension is allocated; each inner Actor[] starts as null.
    return new Actor[size][];
  }

  @Override
  public Actor[] getDefault() {
    return StorageActor.EMPTY_ARRAY;
  }
}
