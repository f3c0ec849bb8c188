package com.torneno.core.util;

/**
 * Holds its object by an ordinary reference, keeping it alive as long as the container lives.
 */
public class StrongObjectContainer<O> implements ObjectContainer<O> {
  private final O obj;

  public StrongObjectContainer(O o) {
    this.obj = o;
  }

  @Override
  public O get() {
    return obj;
  }
}
