package com.torneno.cache;

/**
 * Told of the changes to a {@link Cache} it was added to.
 */
public interface CacheListener {
}
