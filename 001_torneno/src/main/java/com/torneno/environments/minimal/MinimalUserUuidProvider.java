/*
 * Derives a user UUID from the username's UTF-8 bytes as a name-based version 3 UUID, so one name
 * always yields the same value; a null name gives an empty string.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.UserUuidProvider;

import java.nio.charset.Charset;
import java.util.UUID;

public class MinimalUserUuidProvider implements UserUuidProvider {
  private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  @Override
  public String getCurrentUserUuid(String currentUsername) {
    if (currentUsername == null) {
      return "";
    } else {
      return UUID.nameUUIDFromBytes(currentUsername.getBytes(UTF8_CHARSET)).toString();
    }
  }
}
