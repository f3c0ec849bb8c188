/*
 * Builds avatar image links. The user-based lookup finds the user's thumbnail id for the size,
 * resolves that image's latest document version, and passes the content id and version to the
 * id-based overload. That overload makes the id opaque and wraps it in a content-file URI. A
 * missing thumbnail, a missing document or a failure to make the id opaque each returns the same
 * placeholder image path.
 */
package com.torneno.common;

import com.torneno.ag.util.UserPhotoFactory;
import com.torneno.ag.util.UserPhotos;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.record.ui.OpaqueUrlBuilderImpl;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.tempo.common.TempoUris;
import com.torneno.tempo.util.ImageHelper;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

public class RestAvatarUrlGeneratorImpl implements RestAvatarUrlGenerator {

  private final ImageHelper imageHelper;
  private final UserPhotoFactory userPhotoFactory;
  private final OpaqueUrlBuilder opaqueUrlBuilder;

  public RestAvatarUrlGeneratorImpl(ImageHelper imageHelper,
                                    UserPhotoFactory userPhotoFactory,
                                    OpaqueUrlBuilder opaqueUrlBuilder
                                   ) {
    // Null collaborators fail here with a NullPointerException, so no later method needs to check
    // them.
    this.imageHelper = Preconditions.checkNotNull(imageHelper);
    this.userPhotoFactory = Preconditions.checkNotNull(userPhotoFactory);
    this.opaqueUrlBuilder = Preconditions.checkNotNull(opaqueUrlBuilder);
  }

  @Override
  public String getAvatarLink(String userId, UserPhotos.ThumbnailSize size) {
    Long baseImageId = getBaseImageId(userId, size);
    if (baseImageId == null) {
      return "personalization/img/nophoto.png";
    }

    // A one-element id array is passed and only element 0 is read; a null entry falls back to the
    // placeholder below.
    Document latestVersionImage = imageHelper.getLatestDocumentVersions(new Long[] { baseImageId }) [0];
    if (latestVersionImage == null) {
      return "personalization/img/nophoto.png";
    }
    Long latestVersionImageId = latestVersionImage.getCurrentContentId();
    // The version passed on is the version count plus one, so a document reporting 3 versions
    // yields version 4; checkedCast throws IllegalArgumentException if the count exceeds int
    // range.
    int latestVersionVersionId = Ints.checkedCast(latestVersionImage.getNumberOfVersions()) + 1;
    return getAvatarLink(latestVersionImageId, latestVersionVersionId);
  }

  @Override
  public String getAvatarLink(OpaqueUrlBuilderImpl.ContentIdentifierTuple contentIdentifierTuple) {
    // The tuple's fields go straight to the id-based overload, so a null tuple throws a
    // NullPointerException.
    return getAvatarLink(contentIdentifierTuple.contentId, contentIdentifierTuple.versionId);
  }

  @Override
  public String getAvatarLink(Long contentId, Integer contentVersion) {
    String opaqueContentId;
    // Any exception while making the id opaque gives the placeholder instead of propagating.
    try {
      opaqueContentId = opaqueUrlBuilder.makeContentIdOpaque(contentId, contentVersion);
    } catch (Exception e) {
      return "personalization/img/nophoto.png";
    }
    return TempoUris.contentFile(opaqueContentId);
  }

  private Long getBaseImageId(String userId, UserPhotos.ThumbnailSize size) {
    return userPhotoFactory.get(userId).getThumbnailId(size);
  }
}
