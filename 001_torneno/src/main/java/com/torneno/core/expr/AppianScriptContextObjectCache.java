/*
 * Stores any objects under any keys in a ConcurrentHashMap, with ObjectCacheKey overloads that
 * cast results to the key's type without checking. ConcurrentHashMap rejects null keys and values,
 * so put must not get either, and a mapping function that returns null stores nothing and yields
 * null.
 */
package com.torneno.core.expr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class AppianScriptContextObjectCache {
    private final Map<Object, Object> objectCache;

    public AppianScriptContextObjectCache(){
        objectCache = new ConcurrentHashMap<>();
    }

    public <T> void put(ObjectCacheKey<T> key, Object object){
        objectCache.put(key, object);
    }

    public void put(Object key, Object object){
        objectCache.put(key, object);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ObjectCacheKey<T> key){
        return (T)objectCache.get(key);
    }

    public Object get(Object key){
        return objectCache.get(key);
    }

  
    @SuppressWarnings("unchecked")
    public <T> T computeIfAbsent(ObjectCacheKey<T> key, Function<ObjectCacheKey<T>,T> mappingFunction){
        // The lambda ignores its argument and applies the mapping function to the original typed
        // key, which is the same object.
        return (T) objectCache.computeIfAbsent(key, function -> mappingFunction.apply(key));
    }

    void clearObjectCache(){
        objectCache.clear();
    }
}
