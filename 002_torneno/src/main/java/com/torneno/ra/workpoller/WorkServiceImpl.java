/*
 * Holds one in-memory work queue per engine server name, built when the class loads and shared
 * through getService. acceptWork moves up to max items from the head of the queue into a set of
 * taken items and returns them. completeWork checks the item's server and removes it from that
 * set, so a taken item completes only once. Items match by object identity, since WorkItem does
 * not override equals.
 */
package com.torneno.ra.workpoller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The work queue of one engine server, held in memory: the items queued and those taken and not
 * yet completed.
 */
public class WorkServiceImpl implements WorkService {
  /**
   * Filled once in the static block below and afterwards only read, by getService.
   */
  private static final Map<ServerNames, WorkServiceImpl> SERVICES = new EnumMap<ServerNames, WorkServiceImpl>(ServerNames.class);

  static {
    for (ServerNames serverName : ServerNames.values()) {
      SERVICES.put(serverName, new WorkServiceImpl(serverName));
    }
  }

  private final ServerNames serverName;
  /**
   * An ArrayDeque is not thread-safe, which is why acceptWork, its only user here, is
   * synchronized.
   */
  private final Deque<WorkItem> queued = new ArrayDeque<WorkItem>();
  /**
   * A concurrent set, because completeWork is not synchronized and may run while acceptWork adds
   * to it.
   */
  private final Set<WorkItem> taken = ConcurrentHashMap.newKeySet();

  private WorkServiceImpl(ServerNames serverName) {
    this.serverName = serverName;
  }

  /**
   * The work queue of the engine server.
   */
  public static WorkService getService(ServerNames serverName) {
    return SERVICES.get(serverName);
  }

  @Override
  public synchronized InitWork acceptWork(int max) {
    List<WorkItem> items = new ArrayList<WorkItem>();
    // With max zero or negative the loop never runs, and an empty array comes back.
    while (items.size() < max && !queued.isEmpty()) {
      WorkItem item = queued.poll();
      // Recorded as taken before it is handed out, so completeWork can accept it later.
      taken.add(item);
      items.add(item);
    }
    return new InitWork(items.toArray(new WorkItem[items.size()]), 0);
  }

  @Override
  public void completeWork(WorkItem workItem) throws InvalidWorkItemException, InvalidTokenException {
    if (workItem.retrieveServerName() != serverName) {
      throw new InvalidWorkItemException("The work item belongs to " + workItem.retrieveServerName() + ", not " + serverName);
    }
    // Removal succeeds once per taken item, so completing the same object a second time throws.
    if (!taken.remove(workItem)) {
      throw new InvalidTokenException("The work item was not taken or is already completed");
    }
  }
}
