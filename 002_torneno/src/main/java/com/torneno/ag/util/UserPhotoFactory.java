/*
 * Finds a user's photo thumbnail ids by passing the user id on to the extended user profile
 * service. On each lookup, the nested implementation asks the legacy service provider for that
 * service again instead of holding it. The id is passed on unchanged, as the user name.
 */
package com.torneno.ag.util;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.tempo.util.ImageHelper;

/**
 * Finds the photos of users.
 */
public interface UserPhotoFactory {
  /**
   * The photos of the user.
   */
  UserPhotos get(String userId);

  class UserPhotoFactoryImpl implements UserPhotoFactory {
    private final LegacyServiceProvider legacyServiceProvider;
    private final ImageHelper imageHelper;

    public UserPhotoFactoryImpl(LegacyServiceProvider legacyServiceProvider, ImageHelper imageHelper) {
      this.legacyServiceProvider = legacyServiceProvider;
      this.imageHelper = imageHelper;
    }

    @Override
    public UserPhotos get(String userId) {
      return legacyServiceProvider.getExtendedUserProfileService().getUserPhotos(userId);
    }
  }
}
