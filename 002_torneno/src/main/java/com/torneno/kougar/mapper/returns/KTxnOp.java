package com.torneno.kougar.mapper.returns;

/**
 * One change in an engine reply: its kind and the objects changed.
 */
public class KTxnOp {
  public enum KTxnOpType {
    UPSERT,
    DELETE
  }

  private final KTxnOpType op;
  private final KTypedRef[] refs;

  public KTxnOp(KTxnOpType op, KTypedRef[] refs) {
    this.op = op;
    this.refs = refs;
  }

  public KTxnOpType getOp() {
    return op;
  }

  public KTypedRef[] getRefs() {
    return refs;
  }
}
