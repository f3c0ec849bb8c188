package com.torneno.security.auth;

import com.torneno.ix.binding.BindingService;
import com.torneno.suiteapi.personalization.GroupService;

/**
 * Works with groups through the group service and the group binding service.
 */
public class GroupServiceHelper {
  private final GroupService groupService;
  private final BindingService groupBindingService;

  public GroupServiceHelper(GroupService groupService, BindingService groupBindingService) {
    this.groupService = groupService;
    this.groupBindingService = groupBindingService;
  }
}
