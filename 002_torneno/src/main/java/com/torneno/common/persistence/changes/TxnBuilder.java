/*
 * Accumulates UPSERT transactions over typed refs: each upsert call splits its refs into chunks of
 * at most maxNumRefsPerTxn and adds one single-op transaction per chunk. All transactions from one
 * builder share the timestamp taken at construction and the id -1. upsertRetryable rebuilds work
 * from failed loads, keeping only retryable failures grouped by type, and asks a function for each
 * type's chunk size; MaxNumRefsPerTxnFunction supplies the loader's loading batch size for that.
 */
package com.torneno.common.persistence.changes;

import com.appian.dl.replicator.Loader;
import com.appian.dl.replicator.Replicators;
import com.appian.dl.replicator.Source;
import com.appian.dl.replicator.TxnIdAndTypedRef;
import com.appian.dl.repo.ErrorMetadata;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnMetadataImpl;
import com.appian.dl.txn.TxnOp;
import com.appian.dl.txn.TxnOpImpl;
import com.appian.dl.txn.TxnOpType;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TxnBuilder {
  private static final long TXN_ID_ASSIGN_ON_APPEND = -1;

  private final List<TxnMetadata<Object, Object>> txns;
  private final Timestamp ts;

  public TxnBuilder() {
    this.txns = new ArrayList<>();
    // One timestamp for every transaction this builder creates, taken at construction rather than
    // at upsert or build time.
    this.ts = new Timestamp(System.currentTimeMillis());
  }

  public ImmutableList<TxnMetadata<Object, Object>> build() {
    // A copy, so later upsert calls do not change lists already built.
    return ImmutableList.copyOf(txns);
  }

  /**
   * NB! the maxNumRefsPerTxn here is NOT the items in the loader batch, it is the txn size!
   */
  public TxnBuilder upsert(Object type, Iterable<String> uuids, int maxNumRefsPerTxn) {
    ImmutableSet<TypedRef<Object, Object>> refs = buildTypedRefs(type, uuids);
    upsert(refs, maxNumRefsPerTxn);
    return this;
  }

  /**
   * NB! the maxNumRefsPerTxn here is NOT the items in the loader batch, it is the txn size!
   */
  public TxnBuilder upsertRetryable(Map<TxnIdAndTypedRef<Object, Object>, ErrorMetadata> failed, Function<Object, Integer> getMaxNumRefsPerTxnProvider) {
    // Each type gets its own chunk size from the provider, and types are handled in the order
    // their first retryable failure appears.
    Map<Object, Set<TypedRef<Object, Object>>> refsByType = getRetryableRefsByType(failed);
    for (Map.Entry<Object, Set<TypedRef<Object, Object>>> entry : refsByType.entrySet())
      upsert(entry.getValue(), getMaxNumRefsPerTxnProvider.apply(entry.getKey()));
    return this;
  }

  private void upsert(Iterable<TypedRef<Object, Object>> refs, int maxNumRefsPerTxn) {
    // Lists.partition makes consecutive chunks: 5 refs with limit 2 give chunks of 2, 2 and 1, so
    // three transactions; no refs give none, and a limit below 1 makes partition throw
    // IllegalArgumentException.
    List<List<TypedRef<Object, Object>>> refBatches = Lists.partition(ImmutableList.copyOf(refs), maxNumRefsPerTxn);
    for (List<TypedRef<Object, Object>> refsBatch : refBatches) {
      TxnOp<Object, Object> op = new TxnOpImpl<Object, Object>(TxnOpType.UPSERT, ImmutableSet.copyOf(refsBatch));
      txns.add(new TxnMetadataImpl<Object, Object>(TXN_ID_ASSIGN_ON_APPEND, ts, ImmutableList.of(op)));
    }
  }

  private static ImmutableSet<TypedRef<Object, Object>> buildTypedRefs(Object type, Iterable<String> uuids) {
    ImmutableSet.Builder<TypedRef<Object, Object>> typedRefs = ImmutableSet.builder();
    for (String uuid : uuids)
      typedRefs.add(new TypedRefImpl<Object, Object>(type, null, uuid));
    return typedRefs.build();
  }

  private static Map<Object, Set<TypedRef<Object, Object>>> getRetryableRefsByType(Map<TxnIdAndTypedRef<Object, Object>, ErrorMetadata> failed) {
    Map<Object, Set<TypedRef<Object, Object>>> refsByType = new LinkedHashMap<>();
    for (Map.Entry<TxnIdAndTypedRef<Object, Object>, ErrorMetadata> entry : failed.entrySet()) {
      // Failures that are not retryable are dropped and produce no transaction.
      if (!entry.getValue().isRetryable()) continue;
      TypedRef<Object, Object> ref = entry.getKey().getTypedRef();
      Object type = ref.getType();
      Set<TypedRef<Object, Object>> refs = refsByType.get(type);
      if (refs == null) {
        // The insertion-ordered map and set keep types and refs in first-seen order, so the built
        // transactions come out in a repeatable order.
        refs = new LinkedHashSet<>();
        refsByType.put(type, refs);
      }
      refs.add(ref);
    }
    return refsByType;
  }
  
  public static int getBatchSize(Source src, Object type) {
    @SuppressWarnings("unchecked")
    Loader<Object, Object, Object> loader = (Loader<Object, Object, Object>) Replicators.getLoaderForType(src, type).get();
    return loader.getLoadingBatchSize();
  }

  public static class MaxNumRefsPerTxnFunction implements Function<Object, Integer> {
    private final Source src;

    public MaxNumRefsPerTxnFunction(Source src) {
      this.src = Objects.requireNonNull(src);
    }

    @Override
    public Integer apply(Object input) {
      return TxnBuilder.getBatchSize(src, input);
    }
  }
}
