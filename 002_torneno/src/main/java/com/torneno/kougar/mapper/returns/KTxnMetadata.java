package com.torneno.kougar.mapper.returns;

import java.sql.Timestamp;

/**
 * One logged transaction in an engine reply: its id, its time and its changes.
 */
public class KTxnMetadata {
  private final long id;
  private final Timestamp ts;
  private final KTxnOp[] ops;

  public KTxnMetadata(long id, Timestamp ts, KTxnOp[] ops) {
    this.id = id;
    this.ts = ts;
    this.ops = ops;
  }

  public long getId() {
    return id;
  }

  public Timestamp getTs() {
    return ts;
  }

  public KTxnOp[] getOps() {
    return ops;
  }
}
