package com.torneno.core.expr.portable;

/**
 * Gives the uuid of a user from the username, for the environment the engine runs in.
 */
public interface UserUuidProvider {

  /**
   * @return the user's uuid; the empty string for a null username
   */
  String getCurrentUserUuid(String username);

  /**
   * Whether the uuid is one this provider gives out; every uuid is, unless the provider knows its
   * users.
   */
  default boolean isMatching(String uuid) {
    return true;
  }
}
