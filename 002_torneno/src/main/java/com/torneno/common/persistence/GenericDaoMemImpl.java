package com.torneno.common.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A store of objects held in memory, by the id each object carries.
 */
public class GenericDaoMemImpl<T, I> implements GenericDao<T, I> {
  private final Map<I, T> objects = new ConcurrentHashMap<I, T>();
  private final Function<T, I> idOf;

  public GenericDaoMemImpl(Function<T, I> idOf) {
    this.idOf = idOf;
  }

  @Override
  public I create(T transientInstance) {
    I id = idOf.apply(transientInstance);
    objects.put(id, transientInstance);
    return id;
  }

  @Override
  public T get(I id) {
    return id == null ? null : objects.get(id);
  }

  @Override
  public List<T> get(Set<I> ids) {
    List<T> found = new ArrayList<T>();
    for (I id : ids) {
      T object = get(id);
      if (object != null) {
        found.add(object);
      }
    }
    return found;
  }

  @Override
  public void update(T o) {
    objects.put(idOf.apply(o), o);
  }

  @Override
  public T createOrUpdate(T o) {
    objects.put(idOf.apply(o), o);
    return o;
  }

  @Override
  public void delete(I id) {
    objects.remove(id);
  }

  @Override
  public void delete(Set<I> ids) {
    objects.keySet().removeAll(ids);
  }

  @Override
  public void deleteAll() {
    objects.clear();
  }

  /**
   * No object is a system object here, so every object goes.
   */
  @Override
  public void deleteAllNonSystem() {
    objects.clear();
  }

  @Override
  public long count() {
    return objects.size();
  }

  @Override
  public void flush() {
  }

  @Override
  public void clear() {
  }

  /**
   * The ids of every stored object.
   */
  protected Set<I> getAllIds() {
    return Collections.unmodifiableSet(new LinkedHashSet<I>(objects.keySet()));
  }
}
