package com.torneno.suiteapi.personalization;

import com.torneno.services.ContextSensitiveSingletonService;

/**
 * Reads the groups of the system and the group memberships of the current user.
 */
public interface GroupService extends ContextSensitiveSingletonService {

  /**
   * The group with the given id.
   */
  Group getGroup(Long groupId);

  /**
   * The ids of the groups the current user belongs to, as last read for the user.
   */
  Long[] getCachedCredentials();

  /**
   * Sets the page every user starts on unless a group of the user sets another.
   */
  void setGlobalHomePage(String url);
}
