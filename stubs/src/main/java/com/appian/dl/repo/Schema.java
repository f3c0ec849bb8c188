package com.appian.dl.repo;

/**
 * Stands in for the maker's data layer schema (com.appian.dl.repo.Schema): the type of the
 * documents a repository holds.
 */
public class Schema<T> {
  private final String name;
  private final T rootType;

  public Schema(String name, T rootType) {
    this.name = name;
    this.rootType = rootType;
  }

  public String getName() {
    return name;
  }

  public T getRootType() {
    return rootType;
  }
}
