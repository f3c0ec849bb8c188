/*
 * Serves a TxnTracker from a ChangeLogService: the highest id, the row limit and logged changes
 * come from the service, and appended transactions are flattened into three parallel arrays for
 * it. Reads turn each KTxnMetadata into TxnMetadata through chained static functions,
 * asTxnMetadata applying asTxnOp to every op and asTxnOp applying asTypedRef to every ref. On
 * append only the ops are used, so the ids and timestamps of appended transactions are not passed
 * to the service.
 */
package com.torneno.common.persistence.changes;

import com.appian.core.collections.Iterables2;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.repo.TypedRefs;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnMetadataImpl;
import com.appian.dl.txn.TxnOp;
import com.appian.dl.txn.TxnOpImpl;
import com.appian.dl.txn.TxnOpType;
import com.appian.dl.txn.TxnTracker;
import com.torneno.kougar.mapper.returns.KTxnMetadata;
import com.torneno.kougar.mapper.returns.KTxnOp;
import com.torneno.kougar.mapper.returns.KTypedRef;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeLogServiceToTxnTrackerAdapter implements TxnTracker {
  /**
   * Static, so the value fetched through the first instance is shared by every instance; -1 marks
   * it as not yet fetched.
   */
  private static int maxStoredTxns = -1;

  private final ChangeLogService changeLogService;

  public ChangeLogServiceToTxnTrackerAdapter(ChangeLogService changeLogService) {
    this.changeLogService = Preconditions.checkNotNull(changeLogService);
  }

  @Override
  public long getMaxTxnId() {
    return changeLogService.getMaxChangeLogId();
  }

  @Override
  // The value is fetched once on the first call and cached afterwards.
  public int getMaxStoredTxns() {
    if (maxStoredTxns < 0) maxStoredTxns = changeLogService.getMaxNumChangeLogRows();
    return maxStoredTxns;
  }

  @Override
  public List<TxnMetadata<Object, Object>> getTxns(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    KTxnMetadata[] mds = getKTxnMetadata(sinceId, batchSize);
    return Iterables2.transformIntoNewArrayList(Arrays.asList(mds), asTxnMetadata);
  }

  public KTxnMetadata[] getKTxnMetadata(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    return changeLogService.getLoggedChanges(sinceId, batchSize);
  }

  @Override
  public boolean supportsAppend() {
    return true;
  }

  @Override
  public void appendTxns(List<TxnMetadata<Object, Object>> txns) {
    int size = txns.size();
    // An empty list returns before calling the service, so no empty arrays are sent.
    if (size == 0) return;
    TxnOpType[] ops = new TxnOpType[size];
    Long[] typeIds = new Long[size];
    String[][] uuids = new String[size][];
    int i = 0;
    for (TxnMetadata<Object, Object> txn : txns) {
      // Each transaction must hold exactly one op whose refs all share one type, or getOnlyElement
      // throws; that type key must be a Long for the cast below.
      TxnOp<Object, Object> op = Iterables.getOnlyElement(txn.getOps());
      ops[i] = op.getOp();
      Map<Object, List<String>> uuidsByType = TypedRefs.getUuidsByType(op.getRefs());
      Map.Entry<Object, List<String>> entry = Iterables.getOnlyElement(uuidsByType.entrySet());
      typeIds[i] = (Long) entry.getKey();
      // Index i keeps ops, typeIds and uuids aligned, so position i in each array describes the
      // same transaction.
      uuids[i] = entry.getValue().toArray(new String[entry.getValue().size()]);
      i++;
    }

    changeLogService.appendToChangeLog(ops, typeIds, uuids);
  }

  final static public Function<KTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata = new Function<KTxnMetadata, TxnMetadata<Object, Object>>() {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TxnMetadata<Object, Object> apply(KTxnMetadata input) {
      // The raw Function cast lets asTxnOp, typed for Long type and key, fill a list of
      // TxnOp<Object, Object>; erasure makes this work at runtime.
      List<TxnOp<Object, Object>> ops = Iterables2.transformIntoNewArrayList(Arrays.asList(input.getOps()), (Function) asTxnOp);
      return new TxnMetadataImpl<Object, Object>(input.getId(), input.getTs(), ops);
    }
  };

  final static private Function<KTxnOp, TxnOp<Long, Long>> asTxnOp = new Function<KTxnOp, TxnOp<Long, Long>>() {
    @Override
    public TxnOp<Long, Long> apply(KTxnOp input) {
      TxnOpType op = toTxnOpType(input.getOp());
      Set<TypedRef<Long, Long>> refs = ImmutableSet.copyOf(Iterables.transform(Arrays.asList(input.getRefs()),
          asTypedRef));
      return new TxnOpImpl<Long, Long>(op, refs);
    }
  };

  final static private Function<KTypedRef, TypedRef<Long, Long>> asTypedRef = new Function<KTypedRef, TypedRef<Long, Long>>() {
    @Override
    public TypedRef<Long, Long> apply(KTypedRef input) {
      return new TypedRefImpl<Long, Long>(input.getType(), null, input.getUuid());
    }
  };

  static private TxnOpType toTxnOpType(com.torneno.kougar.mapper.returns.KTxnOp.KTxnOpType op) {
    switch (op) {
      case UPSERT:
        return TxnOpType.UPSERT;
      case DELETE:
        return TxnOpType.DELETE;
      default:
        // Any op type other than UPSERT or DELETE aborts the conversion of the whole batch.
        throw new RuntimeException("Unexpected op type: " + op);
    }
  }
}
