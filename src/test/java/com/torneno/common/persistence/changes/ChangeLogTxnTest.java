/*
 * Tests ChangeLogServiceToTxnTrackerAdapter in both directions against a recording stub.
 * Transactions built by TxnBuilder are appended as parallel op, type-id and uuid arrays. Changes
 * logged as KTxnMetadata are read back as TxnMetadata. An op whose refs span more than one type id
 * is rejected with IllegalArgumentException.
 */
package com.torneno.common.persistence.changes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnMetadataImpl;
import com.appian.dl.txn.TxnOp;
import com.appian.dl.txn.TxnOpImpl;
import com.appian.dl.txn.TxnOpType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.KTypedRef;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChangeLogTxnTest {

  /** Records what the adapter appends, and serves one logged change. */
  private static class RecordingChangeLogService implements ChangeLogService {
    /**
     * These three fields hold the arrays from the last appendToChangeLog call, with one entry per
     * op at the same index; they stay null until that call.
     */
    TxnOpType[] ops;
    Long[] typeIds;
    String[][] uuids;

    public long getMaxChangeLogId() {
      return 7;
    }

    public int getMaxNumChangeLogRows() {
      return 100;
    }

    /**
     * The stub ignores batchSize and always returns one DELETE change with id sinceId + 1, so
     * getTxns(10, 5) yields id 11.
     */
    public com.torneno.kougar.mapper.returns.KTxnMetadata[] getLoggedChanges(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
      KTxnOp op = new KTxnOp(KTxnOp.KTxnOpType.DELETE, new KTypedRef[] {new KTypedRef(5L, "u1")});
      return new com.torneno.kougar.mapper.returns.KTxnMetadata[] {
          new com.torneno.kougar.mapper.returns.KTxnMetadata(sinceId + 1, new Timestamp(0), new KTxnOp[] {op})};
    }

    public void appendToChangeLog(TxnOpType[] ops, Long[] typeIds, String[][] uuids) {
      this.ops = ops;
      this.typeIds = typeIds;
      this.uuids = uuids;
    }
  }

  @Test
  public void builtTxnsAreSplitBySizeAndAppendedAsParallelArrays() {
    List<String> uuids = new ArrayList<String>();
    for (int i = 0; i < 5; i++) {
      uuids.add("u" + i);
    }
    // Five uuids with a size of 2 give three transactions: u0 and u1, u2 and u3, then u4 alone.
    List<TxnMetadata<Object, Object>> txns = new TxnBuilder().upsert(3L, uuids, 2).build();
    assertEquals(3, txns.size());

    RecordingChangeLogService service = new RecordingChangeLogService();
    new ChangeLogServiceToTxnTrackerAdapter(service).appendTxns(txns);
    assertArrayEquals(new TxnOpType[] {TxnOpType.UPSERT, TxnOpType.UPSERT, TxnOpType.UPSERT}, service.ops);
    assertArrayEquals(new Long[] {3L, 3L, 3L}, service.typeIds);
    // The last group holds the remainder, so uuids[2] is just "u4".
    assertArrayEquals(new String[] {"u4"}, service.uuids[2]);
  }

  @Test
  public void loggedChangesReadBackAsTxnsAndMixedTypesAreRejected() throws Exception {
    ChangeLogServiceToTxnTrackerAdapter adapter = new ChangeLogServiceToTxnTrackerAdapter(new RecordingChangeLogService());
    TxnMetadata<Object, Object> txn = adapter.getTxns(10, 5).get(0);
    assertEquals(11, txn.getId());
    assertEquals(TxnOpType.DELETE, txn.getOps().get(0).getOp());
    // KTypedRef(5, "u1") reads back as a TypedRefImpl with type id 5, a null middle value and uuid
    // "u1".
    assertEquals(ImmutableSet.of(new TypedRefImpl<Object, Object>(5L, null, "u1")), txn.getOps().get(0).getRefs());

    TypedRef<Object, Object> a = new TypedRefImpl<Object, Object>(1L, null, "a");
    TypedRef<Object, Object> b = new TypedRefImpl<Object, Object>(2L, null, "b");
    // The refs a and b carry type ids 1 and 2. The service's typeIds array takes one id per op, so
    // such an op has no single id to append.
    TxnOp<Object, Object> mixedTypes = new TxnOpImpl<Object, Object>(TxnOpType.UPSERT, ImmutableSet.of(a, b));
    List<TxnOp<Object, Object>> ops = ImmutableList.of(mixedTypes);
    try {
      adapter.appendTxns(ImmutableList.<TxnMetadata<Object, Object>>of(new TxnMetadataImpl<Object, Object>(1, new Timestamp(0), ops)));
      // The test reaches this line only if appendTxns accepted the mixed-type op.
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
