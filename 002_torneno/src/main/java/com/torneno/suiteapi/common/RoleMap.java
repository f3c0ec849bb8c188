package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Who holds which role: for each role name, the users and groups (as local objects) that hold it.
 */
public class RoleMap implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<String, LocalObject[]> roles = new LinkedHashMap<String, LocalObject[]>();

  public void put(String role, LocalObject[] holders) {
    roles.put(role, holders);
  }

  /**
   * The usernames of the users that hold any of the roles.
   */
  public Set<String> getAllUsernames() {
    Set<String> usernames = new LinkedHashSet<String>();
    for (LocalObject[] holders : roles.values()) {
      if (holders == null) {
        continue;
      }
      for (LocalObject holder : holders) {
        if (holder != null && holder.getType() != null && holder.getType().intValue() == ObjectTypeMapping.TYPE_USER) {
          usernames.add(holder.getStringId());
        }
      }
    }
    return usernames;
  }
}
