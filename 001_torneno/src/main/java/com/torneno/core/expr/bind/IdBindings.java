/*
 * Exposes an Id-keyed binding table through the Map<String, Object> interface, converting String
 * keys to Id through the checkKey overloads and raw values to T through valueOf. Values may be
 * stored as plain T or as Future<T>; the set and setIfAbsent methods store either without waiting,
 * while reads such as get, put, replace, remove, values and entrySet realize Futures and so may
 * block. A lookup tries the exact Id, then the same key qualified with defaultDomain, then the
 * getFromParent hook. Subclasses override getFromParent and skipResolve, and read
 * isContextBoundary, to chain scopes together.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.ConcurrentHashMapSupportingNull;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * T is the value type held by a subclass; the backing map itself is raw, so it can hold either T
 * or Future<T>.
 */
public abstract class IdBindings<T> implements Map<String, Object> {
  public enum Operation {
    SET
  }

  /**
   * Raw type because a single map stores both plain values and Future wrappers for the same key
   * type.
   */
  private final Map map;
  private final Domain defaultDomain;
  private final boolean isContextBoundary;

  protected IdBindings(Map<Id, T> map, Domain defaultDomain) {
    this(map, defaultDomain, false);
  }

  protected IdBindings(Map<Id, T> map, Domain defaultDomain, boolean isContextBoundary) {
    // With no map given, a new ConcurrentHashMapSupportingNull is created, so each instance built
    // that way owns separate storage.
    this.map = (map == null) ? new ConcurrentHashMapSupportingNull<Id, T>() : map;
    this.defaultDomain = defaultDomain;
    this.isContextBoundary = isContextBoundary;
  }

  protected IdBindings() {
    this(null, null, false);
  }

  protected IdBindings(boolean isContextBoundary) {
    this(null, null, isContextBoundary);
  }

  public Domain getDefaultDomain() {
    return this.defaultDomain;
  }

  protected Map<Id, T> getMap() {
    return this.map;
  }

  public T getContext() {
    return null;
  }

  /**
   * The default is an unchecked cast with no conversion, so a wrong type only fails later at the
   * caller; subclasses override it to convert input.
   */
  public T valueOf(Object value) {
    return (T) value;
  }

  /**
   * Does not allow future values
   */
  @Deprecated
  @Override
  public T put(String name, Object value) {
    // The String key goes through checkKey, which throws on null and on the empty string, and then
    // into put(Id, T), which realizes the previous value.
    return put(checkKey(name), valueOf(value));
  }

  /**
   * Unlike put, this returns nothing, so it never waits on a Future that was stored earlier.
   */
  public final void set(String name, Object value) {
    map.put(checkKey(name), valueOf(value));
  }

  /**
   * Does not allow future values
   */
  @Deprecated
  public T put(Id name, T value) {
    // Realizing the returned previous value blocks when that value was stored as a Future.
    return realize(map.put(checkKey(name), value));
  }

  /**
   * Does not allow future values
   */
  public void set(Id name, T value) {
    map.put(checkKey(name), value);
  }

  /**
   * Allows future values
   */
  public void set(Id name, Future<T> value) {
    // The Future is stored unrealized; a later read realizes it and blocks until it completes.
    map.put(checkKey(name), value);
  }

  public void set(Domain domain, String key, T value) {
    set(new Id(domain, key), value);
  }

  @Override
  public void putAll(Map toMerge) {
    if (toMerge == null) {
      throw new NullPointerException("toMerge map is null");
    }

    // Each entry is validated and stored in turn, so a bad key partway through throws with the
    // earlier entries already set.
    Iterator it = toMerge.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      Id id = checkKey(entry.getKey());
      T value = valueOf(entry.getValue());
      set(id, value);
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
   * Returns the previous value of the key
   *
   * For future values, will block until the future is realized.
   */
  public T replace(Id key, T value) {
    // Check if the key is bound under a non-default domain to make sure that we are returning the old value
    Id id = checkKey(key);
    // A previous value of null looks the same as no mapping, so in either case the lookup falls
    // through to the domain-qualified key.
    Object bareIdResult = map.replace(id, value);
    T result = realize(bareIdResult);
    if (result != null) {
      return result;
    }
    // Only keys in the default domain are retried: with defaultDomain D, a key "x" is retried as
    // Id(D, "x"), while a key that already has a domain is not retried.
    if (defaultDomain != null && id.isDefaultDomain()) {
      id = new Id(defaultDomain, id.getOriginalKey());
      Object domainIdResult = map.replace(id, value);
      T domainIdRealizedResult = realize(domainIdResult);
      if (domainIdRealizedResult != null) {
        return domainIdRealizedResult;
      }
    }
    return null;
  }

  /**
   * Does not allow future values
   */
  public T putIfAbsent(Id key, T value) {
    return realize(map.putIfAbsent(key, value));
  }

  /**
   * Allows future values
   */
  public <T> void setIfAbsent(Id key, T value) {
    map.putIfAbsent(key, value);
  }

  public void setIfAbsent(Id key, Future<T> value) {
    map.putIfAbsent(key, value);
  }

  public boolean internallyContainsKey(Id key) {
    return map.containsKey(checkKey(key));
  }

  @Override
  public boolean containsKey(Object key) {
    return this.containsKey(checkKey(key));
  }

  @SuppressWarnings({"unused"})
  public Id getBoundKey(Id key, Domain defaultDomain) {
    // Example with defaultDomain D: for an unbound key "x" the method tries Id("x", D), and for an
    // unbound key in D it tries the same key in Domain.DEFAULT.
    if (containsKey(key)) {
      return key;
    }
    if (defaultDomain == null) {
      return null;
    }
    // When D is required, a default-domain key is not qualified and drops through to the final
    // branch instead.
    if (key.isDefaultDomain() && !defaultDomain.isRequired()) {
      Id id = new Id(key, defaultDomain);
      if (containsKey(id)) {
        return id;
      }
      return null;
    }
    if (key.isDomain(defaultDomain)) {
      Id id = new Id(key, Domain.DEFAULT);
      if (containsKey(id)) {
        return id;
      }
    }
    return null;
  }

  @Override
  public boolean containsValue(final Object containsValue) {
    // Fast path compares stored objects directly, so a value held only inside a Future is not
    // matched here.
    if (map.containsValue(containsValue)) {
      return true;
    }
    // this is potentially VERY expensive
    final Collection values = map.values();
    final Iterator it = values.iterator();
    while (it.hasNext()) {
      // Each Future is realized only when reached, and the loop stops at the first match.
      if (Objects.equals(realize(it.next()), containsValue)) { // only realize future values as necessary
        return true;
      }
    }
    return false;
  }

  /**
   * Realize any Values stored as Futures into non Futures
   */
  @Override
  public Set entrySet() {
    // Builds a detached HashSet in which every Future has been realized, so the call blocks until
    // all of them finish; entries holding plain values are the backing map's own entries.
    final Set<Entry> set = map.entrySet();
    final Set<Entry<Id, Value>> futurelessSet = new HashSet<Entry<Id, Value>>();
    for (Entry entry : set) {
      Object key = entry.getKey();

      Object value = entry.getValue();
      if (value instanceof Future) {
        try {
          value = ((Future) value).get();
          futurelessSet.add(new FuturelessMapEntry<>(map, key, value));
        } catch (InterruptedException e) {
          // Interruption is wrapped in an unchecked exception; a failed Future rethrows its cause
          // through UndeclaredExceptionFactory.
          throw new RuntimeException(e);
        } catch (ExecutionException e) {
          throw UndeclaredExceptionFactory.throwPending(e.getCause());
        }
      } else {
        futurelessSet.add(entry);
      }
    }
    return futurelessSet;
  }

  @SuppressWarnings("cast")
  @Override
  public final T get(Object key) {
    return this.get(key, false);
  }

  public final T get(Object key, boolean crossedContextBoundary) {
    return this.getLocal(key, crossedContextBoundary);
  }

  public abstract T getValueAtIndices(
      Object key, boolean crossedContextBoundary, Select.SelectIndex[] indices,
      Session session, boolean isInsideSysRule);

  /**
   * When skipResolve is true, this scope's own map is skipped and the lookup goes straight to the
   * parent; a null result at either local step also falls through.
   */
  protected T getLocal(Object key, boolean crossedContextBoundary) {
    Id id = checkKey(key);
    if (this.skipResolve(crossedContextBoundary, id)) {
      return this.getFromParent(crossedContextBoundary, id);
    }
    Object bareIdResult = map.get(id);
    T result = realize(bareIdResult);
    if (result != null) {
      return result;
    }
    if (defaultDomain != null && id.isDefaultDomain()) {
      Id defaultDomainId = new Id(defaultDomain, id.getOriginalKey());
      Object domainIdResult = map.get(defaultDomainId);
      T domainIdRealizedResult = realize(domainIdResult);
      if (domainIdRealizedResult != null) {
        return domainIdRealizedResult;
      }
    }
    return this.getFromParent(crossedContextBoundary, id);
  }

  /**
   * The base class has no parent, so a lookup that misses locally returns null.
   */
  protected T getFromParent(boolean crossedContextBoundary, Id id) {
    return null;
  }

  protected final boolean isContextBoundary() {
    return this.isContextBoundary;
  }

  /**
   * By default every Id is resolved locally.
   */
  protected boolean skipResolve(boolean crossedContextBoundary, Id id) {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public Set keySet() {
    // Returns the backing map's keys, which are Id objects rather than Strings.
    return map.keySet();
  }

  public T remove(Id key) {
    return realize(map.remove(checkKey(key)));
  }

  public void removeWithoutReturningResult(Id key) { map.remove(checkKey(key)); }

  @Override
  public Object remove(Object key) {
    return this.remove(checkKey(key));
  }

  @Override
  public int size() {
    // Counts every stored entry, including Futures that are not yet realized.
    return map.size();
  }

  /**
   * Realize any Values stored as Futures into non Futures
   */
  @Override
  public Collection values() {
    // Copies the values into a new list, realizing Futures in iteration order.
    final Collection values = map.values();
    final List futurelessList = new ArrayList();
    final Iterator it = values.iterator();
    while (it.hasNext()) {
      futurelessList.add(realize(it.next()));
    }
    return futurelessList;
  }

  protected Id checkKey(Id key) {
    if (key == null) {
      throw new NullPointerException("key can not be null");
    }
    return key;
  }

  protected Id checkKey(String key) {
    if (key == null) {
      throw new NullPointerException("key can not be null");
    } else if ("".equals(key)) {
      throw new IllegalArgumentException("key can not be empty");
    }
    return new Id(key);
  }

  /**
   * Example: an Id passes through unchanged, "a" becomes new Id("a"), "" throws
   * IllegalArgumentException and an Integer throws ClassCastException.
   */
  protected Id checkKey(Object key) {
    if (key == null) {
      throw new NullPointerException("key can not be null");
    }
    if (key instanceof Id) {
      return (Id) key;
    }
    if (key instanceof String) {
      if ("".equals(key)) {
        throw new IllegalArgumentException("key can not be empty");
      }
      return new Id((String) key);
    }
    throw new ClassCastException("key should be a Id or String");
  }

  /**
   * Dispatches to the Future overload; a plain value is cast to T unchecked.
   */
  private T realize(Object o) {
    if (o instanceof Future) {
      return realize((Future<T>) o);
    }
    return (T) o;
  }

  private T realize(Future<T> future) {
    try {
      return future.get();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      throw UndeclaredExceptionFactory.throwPending(e.getCause());
    } catch (Throwable t) {
      // Any other Throwable from get is rethrown through the same factory.
      throw UndeclaredExceptionFactory.throwPending(t);
    }
  }

  @Override
  public String toString() {
    return map.toString();
  }

  @Override
  public int hashCode() {
    // Hashes only the backing map, consistent with equals.
    return PortableHashCodeBuilder.hash(map);
  }

  @Override
  public boolean equals(Object o) {
    // Equality compares only the backing maps; defaultDomain, the boundary flag and the concrete
    // subclass are ignored.
    if (!(o instanceof IdBindings)) {
      return false;
    }
    IdBindings other = (IdBindings) o;

    if (!Objects.equals(map, other.map)) {
      return false;
    }

    return true;
  }
}
