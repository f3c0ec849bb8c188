package com.appian.dl.repo;

/**
 * Stands in for the maker's data layer reference (com.appian.dl.repo.TypedRef): names one stored
 * object by its type and its id or uuid.
 */
public interface TypedRef<T, I> {
  T getType();

  I getId();

  String getUuid();
}
