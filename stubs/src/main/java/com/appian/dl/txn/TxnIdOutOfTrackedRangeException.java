package com.appian.dl.txn;

/**
 * Stands in for the maker's data layer exception (com.appian.dl.txn.TxnIdOutOfTrackedRangeException):
 * the transactions asked for are older than those still kept.
 */
public class TxnIdOutOfTrackedRangeException extends Exception {
  private static final long serialVersionUID = 1L;

  public TxnIdOutOfTrackedRangeException(String message) {
    super(message);
  }
}
