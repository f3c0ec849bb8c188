/*
 * Declares a data access contract for entities of type T keyed by I: create, single and bulk get
 * and delete, update, upsert, counting, and deprecated flush and clear.
 */
package com.torneno.common.persistence;

import java.util.List;
import java.util.Set;

/**
 * An interface for DAO-objects.
 */
public interface GenericDao<T, I> {
  I create(T transientInstance);

  T get(I id);
  List<T> get(Set<I> ids);

  void update(T o);
  T createOrUpdate(T o);

  void delete(I id);
  void delete(Set<I> ids);
  
  void deleteAll();
  void deleteAllNonSystem();

  long count();

  @Deprecated
  void flush();

  @Deprecated
  void clear();
}
