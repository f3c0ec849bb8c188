/*
 * Pairs an operation's result object with an array of transaction metadata describing its tracked
 * changes, both set after the no-argument constructor runs.
 */
package com.torneno.common.persistence.changes;

import java.util.Map;

public class ResultWithTrackedChanges {

  private static final String KEY_RESULT_VALUE = "value";
  private Object result;
  private KTxnMetadata[] changes;

  public ResultWithTrackedChanges() {
    super();
  }

  public Object getResult() {
    return result;
  }

  /**
   * Takes the result from the map's "value" entry.
   */
  public void setResultMap(Map map) {
    // A map without that entry sets the result to null.
    this.result = map.get(KEY_RESULT_VALUE);
  }

  public KTxnMetadata[] getChanges() {
    return changes;
  }

  public void setChanges(KTxnMetadata[] changes) {
    this.changes = changes;
  }
  
  
  
}
