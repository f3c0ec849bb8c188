/*
 * Implements script Bindings as a map from Id keys to values of type T. String keys become Id
 * through checkKey, and stored values pass through the overridable valueOf. get tries the exact
 * key, then the same name in defaultDomain, then the parent chain. containsKey, size and the views
 * see only the local map. getBoundKey does the matching in both directions between a key and the
 * default domain, for callers that need the key actually stored.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

public class IdBindings<T> implements Bindings {
  /**
   * Backing store; the default LinkedHashMap keeps insertion order for keySet, entrySet and
   * values.
   */
  protected final Map<Id, T> map;
  /**
   * Consulted only by get, and only after both local lookups miss.
   */
  protected IdBindings parent;
  protected Domain defaultDomain;

  public enum Operation {
    SET;
  };

  public IdBindings(Map<Id, T> map) {
    this.map = map;
  }

  public IdBindings() {
    this(new LinkedHashMap<Id, T>());
  }

  public IdBindings(Domain defaultDomain) {
    this();
    this.defaultDomain = defaultDomain;
  }

  public IdBindings getParent() {
    return parent;
  }

  public void setParent(IdBindings parent) {
    this.parent = parent;
  }

  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  public void setDefaultDomain(Domain defaultDomain) {
    this.defaultDomain = defaultDomain;
  }

  /**
   * Overridden by
   * 
   * @see com.torneno.core.expr.bind.CoreAccessBindings#getContext
   */
  public T getContext() {
    return null;
  }

  public T valueOf(Object o) {
    // Unchecked cast with no conversion; subclasses such as StructureBindings override it to wrap
    // raw inputs.
    return (T) o;
  }

  @Override
  public T put(String name, Object o) {
    return put(checkKey(name), valueOf(o));
  }

  public T put(Id name, T value) {
    return map.put(checkKey(name), value);
  }

  public void put(Domain domain, String key, T value) {
    put(new Id(domain, key), value);
  }

  @Override
  public void putAll(Map toMerge) {
    if (toMerge == null) {
      throw new NullPointerException("toMerge map is null");
    } else {
      for (Object traverse : toMerge.entrySet()) {
        Entry<Id, T> entry = (Entry<Id, T>) traverse;
        Object key = entry.getKey();
        // Keys may be Id or String; any other key type fails in checkKey with ClassCastException.
        Id id = checkKey(key);
        put(id, valueOf(entry.getValue()));
      }
    }
  }

  @Override
  public void clear() {
    map.clear();
  }

  public boolean containsKey(Id key) {
    return internallyContainsKey(key);
  }

  /**
   * Checks only the local map, even when a subclass overrides containsKey to report every key as
   * present.
   */
  public boolean internallyContainsKey(Id key) {
    key = checkKey(key);
    return map.containsKey(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return containsKey(checkKey(key));
  }

  public Id getBoundKey(Id key, Domain defaultDomain) {
    // Goes through the overridable containsKey, so in CoreAccessBindings, whose containsKey always
    // returns true, the given key comes back unchanged.
    if (containsKey(key)) {
      return key;
    }
    if (defaultDomain != null) {
      // Example: key x in the default domain, with defaultDomain D not required, returns the
      // D-qualified x if it is bound; key x in domain D instead retries x in the DEFAULT domain.
      if ((key.isDefaultDomain()) && !defaultDomain.isRequired()) {
        Id id = new Id(defaultDomain, key.getKey());
        if (containsKey(id)) {
          return id;
        }
      } else if (key.isDomain(defaultDomain)) {
        Id id = new Id(Domain.DEFAULT, key.getKey());

        if (containsKey(id)) {
          return id;
        }
      }
    }

    return null;
  }

  @Override
  public boolean containsValue(Object value) {
    return map.containsValue(valueOf(value));
  }

  @Override
  public Set entrySet() {
    return map.entrySet();
  }

  @Override
  public T get(Object key) {
    Id id = checkKey(key);
    // A null result counts as missing, so an entry bound to null still falls through to the domain
    // and parent lookups.
    T result = map.get(id);
    if (result != null) {
      return result;
    }

    if (defaultDomain != null && id.isDefaultDomain()) {
      // Uses getOriginalKey here, while getBoundKey builds its retry Id from getKey.
      result = map.get(new Id(defaultDomain, id.getOriginalKey()));
      if (result != null) {
        return result;
      }
    }

    if (parent != null) {
      // Passes the original key object, so the parent converts a String key itself and applies its
      // own defaultDomain.
      return (T) parent.get(key);
    }

    return result;
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public Set keySet() {
    return map.keySet();
  }

  public T remove(Id key) {
    Id id = checkKey(key);
    return map.remove(id);
  }

  @Override
  public Object remove(Object key) {
    return remove(checkKey(key));
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public Collection values() {
    return map.values();
  }

  protected Id checkKey(Id key) {
    if (key == null) {
      throw new NullPointerException("key can not be null");
    }

    return key;
  }

  protected Id checkKey(Object key) {
    if (key == null) {
      throw new NullPointerException("key can not be null");
    } else if (key instanceof Id) {
      return (Id) key;
    } else if (key instanceof String) {
      // Empty strings are rejected here; other strings go to Id's String constructor.
      if ("".equals(key)) {
        throw new IllegalArgumentException("key can not be empty");
      } else {
        return new Id((String) key);
      }
    } else {
      throw new ClassCastException("key should be a Id or String");
    }
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
