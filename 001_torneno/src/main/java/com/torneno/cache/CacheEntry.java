package com.torneno.cache;

/**
 * One entry of a {@link Cache}, as a cache hands it out.
 */
public interface CacheEntry {
}
