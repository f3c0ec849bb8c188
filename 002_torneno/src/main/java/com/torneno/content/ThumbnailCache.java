/*
 * A type with no members of its own; ThumbnailCacheImpl implements it.
 */
package com.torneno.content;

public interface ThumbnailCache {
}
