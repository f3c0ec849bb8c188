package com.torneno.suiteapi.personalization;

/**
 * A group of users, known by its id and named by its group name.
 */
public class Group {

  private Long id;
  private String groupName;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }
}
