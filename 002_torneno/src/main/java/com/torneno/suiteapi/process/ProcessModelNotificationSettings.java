package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocalObject;

import java.io.Serializable;

/**
 * Who is alerted about a process model's errors: users and groups, or those an expression gives.
 */
public class ProcessModelNotificationSettings implements Serializable {

  private static final long serialVersionUID = 1L;

  private LocalObject[] usersAndGroups;
  private String recipientsExpression;

  public LocalObject[] getUsersAndGroups() { return usersAndGroups; }
  public void setUsersAndGroups(LocalObject[] usersAndGroups) { this.usersAndGroups = usersAndGroups; }

  public String getRecipientsExpression() { return recipientsExpression; }
  public void setRecipientsExpression(String recipientsExpression) { this.recipientsExpression = recipientsExpression; }
}
