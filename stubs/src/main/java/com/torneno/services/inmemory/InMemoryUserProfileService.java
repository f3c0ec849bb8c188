package com.torneno.services.inmemory;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.util.UserPhotos;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The user profiles, held in memory by user name: those whose time zone was set. No photos are
 * uploaded here, so no user has a thumbnail, and no user is deactivated.
 */
public class InMemoryUserProfileService implements ExtendedUserProfileService, UserService {
  private final Map<String, UserProfile> profiles = new TreeMap<String, UserProfile>();

  @Override
  public UserPhotos getUserPhotos(String username) {
    return new UserPhotos(Collections.<UserPhotos.ThumbnailSize, Long>emptyMap());
  }

  /**
   * The profiles in user name order, descending when the order asks for it; every user held is
   * active.
   */
  @Override
  public synchronized ResultPage findAllUsersPaging(boolean activeOnly, int startIndex, int batchSize, int sort, int order) {
    List<UserProfile> all = new ArrayList<UserProfile>(profiles.values());
    if (order == Constants.SORT_ORDER_DESCENDING) {
      Collections.reverse(all);
    }
    int end = batchSize < 0 ? all.size() : Math.min(all.size(), startIndex + batchSize);
    List<UserProfile> page = startIndex >= end ? Collections.<UserProfile>emptyList() : all.subList(startIndex, end);
    return new ResultPage(page.toArray(new UserProfile[page.size()]), all.size());
  }

  /**
   * The profile of each user, null for a user without one.
   */
  @Override
  public synchronized UserProfile[] getUsers(String[] usernames) {
    UserProfile[] users = new UserProfile[usernames.length];
    for (int i = 0; i < usernames.length; i++) {
      users[i] = profiles.get(usernames[i]);
    }
    return users;
  }

  @Override
  public synchronized void setTimeZonesForUsers(String[] usernames, String[] timeZoneIds) {
    for (int i = 0; i < usernames.length; i++) {
      UserProfile profile = profiles.get(usernames[i]);
      if (profile == null) {
        profile = new UserProfile();
        profile.setUsername(usernames[i]);
        profiles.put(usernames[i], profile);
      }
      profile.setTimeZone(TimeZone.getTimeZone(timeZoneIds[i]));
    }
  }

  @Override
  public synchronized User getUser(String username) throws InvalidUserException {
    UserProfile profile = profiles.get(username);
    if (profile == null) {
      throw new InvalidUserException("No user has the name " + username);
    }
    return profile;
  }

  @Override
  public ResultPage getDeactivatedUsersPaging(int startIndex, int batchSize, Integer sort, Integer order) {
    return new ResultPage(new UserProfile[0], 0);
  }
}
