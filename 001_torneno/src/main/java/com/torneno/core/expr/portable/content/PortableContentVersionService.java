package com.torneno.core.expr.portable.content;

/**
 * Looks up the latest versions of documents, for the environment that holds the content.
 */
public interface PortableContentVersionService {

  PortableVersionedContent getLatestVersion(Long documentId);

  /**
   * @return the latest version number of each document, in the order of the ids given
   */
  int[] getLatestVersions(Long[] documentIds);
}
