package com.torneno.tempo.config;

import com.torneno.suiteapi.content.ContentService;

/**
 * The content folder that holds the cover photos.
 */
public class CoverPhotosFolder {
  private final ContentService contentService;

  public CoverPhotosFolder(ContentService contentService) {
    this.contentService = contentService;
  }
}
