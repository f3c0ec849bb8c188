/*
 * Answers latest-document lookups by delegating to the extended content service, which it obtains
 * from the legacy service provider on each call.
 */
package com.torneno.tempo.util;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.suiteapi.knowledge.Document;

public class ImageHelperImpl implements ImageHelper {
  private final LegacyServiceProvider legacyServiceProvider;
  private final StaticUriPrefixBuilder staticUriPrefixBuilder;

  public ImageHelperImpl(LegacyServiceProvider legacyServiceProvider, StaticUriPrefixBuilder staticUriPrefixBuilder) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.staticUriPrefixBuilder = staticUriPrefixBuilder;
  }

  @Override
  public Document[] getLatestDocumentVersions(Long[] ids) {
    // The service is fetched per call rather than cached. The ids array and the result pass
    // through unchanged.
    return legacyServiceProvider.getExtendedContentService().getLatestDocumentVersions(ids);
  }
}
