package com.torneno.ag;

import com.torneno.ag.util.UserPhotos;
import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.UserProfile;

/**
 * The user profiles as the server itself uses them.
 */
public interface ExtendedUserProfileService extends ContextSensitiveSingletonService {
  /**
   * The photos of the user.
   */
  UserPhotos getUserPhotos(String username);

  /**
   * One page of the users (only the active ones, or all), from startIndex on, at most batchSize of
   * them, sorted by the given property in the given order; the results are UserProfile[].
   */
  ResultPage findAllUsersPaging(boolean activeOnly, int startIndex, int batchSize, int sort, int order);

  /**
   * The profiles of the users, in the order of the names.
   */
  UserProfile[] getUsers(String[] usernames);

  /**
   * Sets each user's time zone: usernames[i] gets timeZoneIds[i].
   */
  void setTimeZonesForUsers(String[] usernames, String[] timeZoneIds) throws PrivilegeException;
}
