package com.torneno.services.inmemory;

import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The groups of the system, held in memory by id, and the page every user starts on. No user
 * belongs to a group here.
 */
public class InMemoryGroupService implements GroupService {
  private final Map<Long, Group> groups = new ConcurrentHashMap<Long, Group>();
  private volatile String globalHomePage;

  @Override
  public Group getGroup(Long groupId) {
    return groups.get(groupId);
  }

  @Override
  public Long[] getCachedCredentials() {
    return new Long[0];
  }

  @Override
  public void setGlobalHomePage(String url) {
    globalHomePage = url;
  }

  public String getGlobalHomePage() {
    return globalHomePage;
  }
}
