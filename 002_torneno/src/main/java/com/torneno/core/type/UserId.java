/*
 * Maps user names to fixed integer ids and back through a static table installed by setUserTable,
 * where a name's id is its index in that table. getUserId builds a name-to-index map under a lock
 * on its first call and reuses it, while getUserName indexes the array directly. Unknown names or
 * ids throw InvalidUserException, and any lookup made before a table is set throws
 * IllegalArgumentException.
 */
package com.torneno.core.type;

import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides conversion routines between user name and integer ids (predetermined fixed identifiers).  Instances
 * that have a dependency on this must set the userTable prior to use.
 */
public class UserId {
    private static final Object lock = new Object();
    private static String[] userTable = null;
    private static Map<String, Integer> userMap = null;

    private static void supported() {
        if (userTable == null) throw new IllegalArgumentException("UserId not supported");
    }

    public static void setUserTable(String[]users) {
        userTable=users;
    }

    public static String[] getUserTable() {
        return userTable;
    }

    public static int getUserId(String name) {
        supported();
        synchronized(lock) {
            // The map is built once, from the table present at this first call, so the table must
            // be installed before any name lookup.
            if (userMap == null) {
                userMap = new HashMap<String, Integer>();
                for (int i = 0; i < userTable.length; i++) {
                    userMap.put(userTable[i], i);
                }
            }
        }
        Integer id=(Integer)userMap.get(name);
        if (id != null) return id.intValue();
        throw new InvalidUserException(name);
    }

    public static String getUserName(int userid) {
        supported();
        if (userid < 0 || userid >= userTable.length) {
            // Out-of-range ids throw, except Integer.MIN_VALUE, which yields null; with three
            // names, ids 0 to 2 resolve while 3 or -1 throw.
            if(userid == Integer.MIN_VALUE) {
                return null;
            }
            throw new InvalidUserException(String.valueOf(userid));
        }
        return userTable[userid];
    }
}
