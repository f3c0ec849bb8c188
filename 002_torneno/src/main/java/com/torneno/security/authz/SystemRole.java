package com.torneno.security.authz;

/**
 * The roles the system gives through its system groups. Each system group is created with the
 * system under a fixed id.
 */
public enum SystemRole {
  PROCESS_MODEL_CREATOR(1L),
  QUICK_APP_CREATOR(2L);

  private final Long groupId;

  SystemRole(Long groupId) {
    this.groupId = groupId;
  }

  /**
   * The id of the system group whose members hold this role.
   */
  public Long getGroupId() {
    return groupId;
  }
}
