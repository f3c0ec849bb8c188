/*
 * Process-wide, static lookup between user names and their positions in a table. setUserTable
 * stores a copy of the table and drops the cached name-to-index map. getUserId rebuilds that map
 * lazily under the shared lock. getUserName indexes the table directly. Both lookups throw
 * IllegalArgumentException until a table has been set, and both throw InvalidUserException for
 * unknown input. Every public method counts its calls in one counter and logs at info on every
 * thousandth call.
 */
package com.torneno.core.type;

import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public final class UserId {
  private static final Logger LOG = LoggerFactory.getLogger(UserId.class);
  // Number of usages to log once to avoid spamming the logs
  private static final int LOG_USAGE_INTERVAL = 1000;
  /**
   * One counter shared by all four public methods, so the info log fires on calls 0, 1000, 2000
   * and so on across them combined.
   */
  private static int usageCounter = 0;

  private UserId() {}
  private static final Object lock = new Object();
  private static String[] userTable = null;
  private static Map<String, Integer> userMap = null;

  private static void supported()
  {
    if (userTable == null)
    {
      throw new IllegalArgumentException("UserId not supported");
    }
  }

  public static void setUserTable(String[] users)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Attempting to set deprecated user table");
    }
    if (usageCounter % LOG_USAGE_INTERVAL == 0) {
      LOG.info("Attempting to set deprecated user table");
    }
    usageCounter++;
    synchronized(lock){
      // Copies the array so later changes to the caller's array do not reach the lookups. A null
      // argument turns lookups back into the unsupported state.
      userTable = (users != null) ? users.clone() : null;
      // Clearing the map forces getUserId to rebuild it from the new table.
      userMap = null;
    }
  }

  public static String[] getUserTable()
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Attempting to get deprecated user table");
    }
    if (usageCounter % LOG_USAGE_INTERVAL == 0) {
      LOG.info("Attempting to get deprecated user table");
    }
    usageCounter++;
    return userTable;
  }

  public static int getUserId(String name)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Attempting to get deprecated user id");
    }
    if (usageCounter % LOG_USAGE_INTERVAL == 0) {
      LOG.info("Attempting to get deprecated user id");
    }
    usageCounter++;
    supported();
    //Lazy initialization under synchronization
    Map<String, Integer> map;
    synchronized(lock){
      // The map is built from the table current at that time. A later setUserTable clears it so
      // it is rebuilt.
      if (userMap == null)
      {
        userMap = new HashMap<>();
        // When a name appears more than once, put overwrites, so the highest index wins.
        for (int i = 0; i < userTable.length; i++)
        {
          userMap.put(userTable[i], i);
        }
      }
      map = userMap;
    }
    // The lookup runs outside the lock on the local reference taken inside it.
    Integer id = map.get(name);
    if (id != null)
    {
      return id.intValue();
    }
    else
    {
      throw new InvalidUserException(name);
    }
  }

  public static String getUserName(int userid)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Attempting to get deprecated username");
    }
    if (usageCounter % LOG_USAGE_INTERVAL == 0) {
      LOG.info("Attempting to get deprecated username");
    }
    usageCounter++;
    supported();
    // Indices from 0 to length - 1 map straight to table entries. For example, with the table
    // {"a","b"}, getUserName(1) returns "b".
    if (userid >= 0 && userid < userTable.length)
    {
      return userTable[userid];
    }
    else if (userid == Integer.MIN_VALUE)
    {
      // Integer.MIN_VALUE is the one out-of-range id that yields null instead of an exception.
      return (null);
    }
    else
    {
      throw new InvalidUserException(String.valueOf(userid));
    }
  }
}
