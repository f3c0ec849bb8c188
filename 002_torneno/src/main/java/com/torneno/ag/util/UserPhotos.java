package com.torneno.ag.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * The content ids of a user's photo thumbnails, one for each size.
 */
public class UserPhotos {
  public enum ThumbnailSize {
    SMALL, MEDIUM, LARGE
  }

  private final Map<ThumbnailSize, Long> thumbnailIds;

  public UserPhotos(Map<ThumbnailSize, Long> thumbnailIds) {
    this.thumbnailIds = new EnumMap<ThumbnailSize, Long>(ThumbnailSize.class);
    this.thumbnailIds.putAll(thumbnailIds);
  }

  /**
   * The content id of the thumbnail of that size, or null when the user has none.
   */
  public Long getThumbnailId(ThumbnailSize size) {
    return thumbnailIds.get(size);
  }
}
