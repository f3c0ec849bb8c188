package com.torneno.tempo.util;

import com.torneno.suiteapi.knowledge.Document;

/**
 * Finds the images kept in the content repository.
 */
public interface ImageHelper {
  /**
   * The latest version of each document, in the order of the ids; null for an id that has none.
   */
  Document[] getLatestDocumentVersions(Long[] ids);
}
