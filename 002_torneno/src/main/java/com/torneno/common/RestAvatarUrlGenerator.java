/*
 * Declares avatar link lookups by user and thumbnail size, by content tuple, or by content id and
 * version.
 */
package com.torneno.common;

import com.torneno.ag.util.UserPhotos;
import com.torneno.record.ui.OpaqueUrlBuilderImpl;

public interface RestAvatarUrlGenerator {
  String getAvatarLink(String userId, UserPhotos.ThumbnailSize size);
  String getAvatarLink(OpaqueUrlBuilderImpl.ContentIdentifierTuple contentIdentifierTuple);
  String getAvatarLink(Long contentId, Integer contentVersion);
}
