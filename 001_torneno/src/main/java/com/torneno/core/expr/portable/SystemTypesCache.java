package com.torneno.core.expr.portable;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.environments.core.BuiltInTypeIdToQname;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * Class for caching system types in memory. Facilitates lookups of system types by id and by qname. This class also
 * exposes methods to register new system types at runtime.
 */
final class SystemTypesCache {

  private SystemTypesCache() {
  }

  /**
   * Created once when the class loads, so every caller of getInstance shares the same two maps.
   */
  private static final SystemTypesCache singleton = new SystemTypesCache();

  static SystemTypesCache getInstance() {
    return singleton;
  }

  /**
   * Single-key remove and clear are refused, so entries cannot be dropped one at a time or all at
   * once. clearNonBuiltInTypes removes through entrySet().removeIf instead.
   */
  private final Map<Long, Type<?>> SYSTEM_TYPES_BY_ID = new ConcurrentHashMap<Long, Type<?>>() {
    @Override
    public Type<?> remove(Object key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }
  };

  private final Map<QName, Type<?>> SYSTEM_TYPES_BY_QNAME = new ConcurrentHashMap<QName, Type<?>>() {
    @Override
    public Type<?> remove(Object key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }
  };

  Type<?> getById(Long id) {
    return SYSTEM_TYPES_BY_ID.get(id);
  }

  Type<?> getByQName(QName qname) {
    return SYSTEM_TYPES_BY_QNAME.get(qname);
  }

  /**
   * Register a new built-in type in the cache.
   * This method will fail if the name or id being registered is already in the cache
   *
   * @param t
   *          type to be registered
   */
  void registerBuiltInType(Type<?> t) {
    Type<?> existingType;
    // The id is claimed first. If the qname check below throws, this id entry is left in the
    // cache.
    if ((existingType = SYSTEM_TYPES_BY_ID.putIfAbsent(t.getTypeId(), t)) != null) {
      throw new IllegalArgumentException("Cannot register type " + t.getTypeId() + " [" + t.getTypeName()
          + "], as it's already defined as type " + existingType + "[" + existingType.getQNameAsString() + "]");
    }

    // The qname comes from the built-in id mapping, not from t.getQName(). A qname that fails
    // isValidQNameForCache leaves the type reachable by id only.
    QName qName = BuiltInTypeIdToQname.getQnameFromId(t.getTypeId());

    if (Type.isValidQNameForCache(qName)
        && (existingType = SYSTEM_TYPES_BY_QNAME.putIfAbsent(qName, t)) != null) {
        throw new IllegalArgumentException("Cannot register type " + qName + ", as it's already defined as type "
            + existingType + "[" + existingType.getQNameAsString() + "]");
    }
  }

  /**
   * Add a type to the cache, replacing any type with the same id or qname.
   *
   * @param t
   *          type to be cached
   */
  void addToCache(Type<?> t) {
    SYSTEM_TYPES_BY_ID.put(t.getTypeId(), t);

    if (Type.isValidQNameForCache(t.getQName())) {
      SYSTEM_TYPES_BY_QNAME.put(t.getQName(), t);
    }
  }

  void clearNonBuiltInTypes() {
      // types with ids less than CoreTypeLong.RESERVED are never removed from cache
      SYSTEM_TYPES_BY_ID.entrySet().removeIf(entry -> entry.getKey() >= CoreTypeLong.RESERVED);
      // Keys here are names, so the filter reads the cached type's own id.
      SYSTEM_TYPES_BY_QNAME.entrySet().removeIf(entry -> entry.getValue().getTypeId() >= CoreTypeLong.RESERVED);
  }

  void resetTransientFields() {
    for (Type<?> type : SYSTEM_TYPES_BY_ID.values()) {
      type.resetTransientFields();
    }
  }

  void resetTransientFields(Long[] typeIds) {
    // A null array is ignored and ids with no cached type are skipped. A null element throws,
    // because ConcurrentHashMap rejects null keys.
    if (typeIds == null) {
      return;
    }

    for (Long typeId : typeIds) {
      Type type = SYSTEM_TYPES_BY_ID.get(typeId);
      if (type != null) {
        type.resetTransientFields();
      }
    }
  }
}
