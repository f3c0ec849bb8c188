package com.torneno.type.external.config;

import com.torneno.suiteapi.content.ContentService;

/**
 * Checks, through the content service that holds data store configurations, whether the user may
 * use a data store.
 */
public class PersistedDataStoreConfigSecurityResolver {

  private final ContentService contentService;

  public PersistedDataStoreConfigSecurityResolver(ContentService contentService) {
    this.contentService = contentService;
  }

  public ContentService getContentService() {
    return contentService;
  }
}
