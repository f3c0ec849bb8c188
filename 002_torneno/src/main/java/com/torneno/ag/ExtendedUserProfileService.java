package com.torneno.ag;

import com.torneno.ag.util.UserPhotos;
import com.torneno.services.ContextSensitiveSingletonService;

/**
 * The user profiles as the server itself uses them.
 */
public interface ExtendedUserProfileService extends ContextSensitiveSingletonService {
  /**
   * The photos of the user.
   */
  UserPhotos getUserPhotos(String username);
}
