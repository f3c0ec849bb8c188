package com.torneno.content;

/**
 * Implements ThumbnailCache and adds no fields or methods.
 */
public class ThumbnailCacheImpl implements ThumbnailCache {
}
