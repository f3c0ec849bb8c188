/*
 * Adapts a JSR-223 Bindings object, keyed by String and holding any Object, to the Id and Value
 * API of its parent class. Id keys are reduced to their name. Values coming out of the underlying
 * object are converted with valueOf, while entrySet, keySet, values and remove(Object) hand back
 * the underlying raw results. Every read and write goes to the wrapped object, not to the parent's
 * own map.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

class AppianBindingsOverBindings extends AppianBindings {
  private Bindings bindings;

  AppianBindingsOverBindings(Bindings bindings) {
    this.bindings = bindings;
  }

  /**
   * Returns the value that was previously under this name, converted to a Value.
   */
  public Value put(String name, Object value) {
    return valueOf(bindings.put(name, value));
  }
  
  @Override
  public Value put(Id key, Value value) {
    checkKey(key);
    // Stores the value under the key's name; any domain survives only as far as it is part of that
    // name.
    return put(key.getName(), value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public void putAll(Map toMerge) {
    if (toMerge == null) throw new NullPointerException("toMerge map is null");
    for (Object traverse : toMerge.entrySet()) {
      Map.Entry entry = (Map.Entry) traverse;
      Object key = entry.getKey();
      Value value = valueOf(entry.getValue());
      // String keys are stored directly. Any other key must be an Id, or checkKey throws
      // ClassCastException; values are converted with valueOf first.
      if (key instanceof String) {
        put((String)key, value);
      } else {
        Id keyId = checkKey(key);
        put(keyId, value);
      }
    }
  }

  public void clear() {
    bindings.clear();
  }

  @Override
  public boolean containsKey(Id key) {
    return (key != null) ? containsKey(key.getName()) : false;
  }

  @Override
  public boolean containsKey(Object key) {
    // A null wrapped object is treated as containing nothing.
    return (bindings != null) ? bindings.containsKey(key) : false;
  }

  @Override
  public Id getBoundKey(Id key, Domain defaultDomain) {
    // Tries the key as given first. After that, a default-domain key is retried in defaultDomain,
    // and a key already in defaultDomain is retried in Domain.DEFAULT. Null means no form matched.
    if (containsKey(key.getName())) {
      return key;
    }

    if (defaultDomain != null) {
      if (key.isDefaultDomain()) {
        Id defaultDomainKey = new Id(defaultDomain, key.getKey());
        if (containsKey(defaultDomainKey.getName())) {
          return defaultDomainKey; 
        }
      } else if (key.isDomain(defaultDomain)) {
        Id emptyDomainKey = new Id(Domain.DEFAULT, key.getKey());
        if (containsKey(emptyDomainKey.getName())) {
          return emptyDomainKey;
        }
      }
    }

    return null;
  }

  @Override
  public boolean containsValue(Object value) { 
    return bindings.containsValue(valueOf(value)); 
  }

  /**
   * These collection views are the wrapped object's own, so their entries are not converted to
   * Values.
   */
  public Set entrySet() { 
    return bindings.entrySet(); 
  }

  @Override
  protected Value getLocal(Object key, boolean crossedContextBoundary) {
    // The flag for crossing a context boundary is not used; lookup goes straight to the wrapped
    // object.
    return valueOf(bindings.get(key));
  }

  public boolean isEmpty() { return bindings.isEmpty(); }

  public Set keySet() { return bindings.keySet(); }

  @Override
  public Value remove(Id key) {
    return valueOf(bindings.remove(key.getName()));
  }

  public Object remove(Object key) {
    return bindings.remove(key);
  }

  public int size() { return bindings.size(); }

  public Collection values() { return bindings.values(); }

  @Override
  protected Id checkKey(Id key) {
    if (key == null) throw new NullPointerException("key can not be null");
    return key;
  }

  @Override
  protected Id checkKey(Object key) {
    if (key == null) throw new NullPointerException("key can not be null");
    if (key instanceof Id) return (Id) key;
    if (key instanceof String) {
      // An empty String key is rejected before being turned into an Id.
      if ("".equals(key)) throw new IllegalArgumentException("key can not be empty");
      return new Id((String) key);
    }
    throw new ClassCastException("key should be a Id or String");
  }
}
