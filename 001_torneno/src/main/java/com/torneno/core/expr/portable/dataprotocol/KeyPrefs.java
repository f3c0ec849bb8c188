package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/**
 * Preferences of a data source for the keys it stores: the base of list indices and whether a
 * list of field names may index a CDT.
 */
public final class KeyPrefs {
  public static final KeyPrefs DEFAULT_KEY_PREFS = new KeyPrefs(1, false);

  private final int indexBase;
  private final boolean canIndexStringArrayOnCdt;

  public KeyPrefs(int indexBase, boolean canIndexStringArrayOnCdt) {
    this.indexBase = indexBase;
    this.canIndexStringArrayOnCdt = canIndexStringArrayOnCdt;
  }

  /**
   * @return the index of the first element of a list
   */
  public int getIndexBase() {
    return indexBase;
  }

  public boolean isCanIndexStringArrayOnCdt() {
    return canIndexStringArrayOnCdt;
  }

  /**
   * Joins the values read element by element into one list value.
   */
  public Value condense(Value[] values, Session session) {
    return Condense.condenseList(values, session);
  }
}
