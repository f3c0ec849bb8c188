package com.torneno.services.inmemory;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.util.UserPhotos;

import java.util.Collections;

/**
 * The user profiles, held in memory. No photos are uploaded here, so no user has a thumbnail.
 */
public class InMemoryUserProfileService implements ExtendedUserProfileService {
  @Override
  public UserPhotos getUserPhotos(String username) {
    return new UserPhotos(Collections.<UserPhotos.ThumbnailSize, Long>emptyMap());
  }
}
