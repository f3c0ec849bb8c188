/*
 * Derives a user UUID from the username alone, and treats every uuid as matching.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.UserUuidProvider;

import java.nio.charset.Charset;
import java.util.UUID;

public class BaseUserUuidProvider implements UserUuidProvider {
  private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  @Override
  public String getCurrentUserUuid(String username) {
    if (username == null) {
      return "";
    }
    // nameUUIDFromBytes hashes the UTF-8 bytes, so the same username always yields the same UUID.
    UUID uuid = UUID.nameUUIDFromBytes(username.getBytes(UTF8_CHARSET));
    return uuid.toString();
  }

  @Override
  public boolean isMatching(String uuid) {
    return true;
  }
}
