/*
 * Tracks cache hits and misses for each reference key. Each key maps to an AtomicReference holding
 * an immutable Snapshot, and every event swaps in a new Snapshot with one counter raised.
 * computeIfAbsent on the ConcurrentHashMap creates the holder once per key. updateAndGet retries
 * on contention, so concurrent events are not lost. getSnapshot copies the current Snapshot of
 * every key into a new list, and different keys may be read at slightly different moments.
 */
package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread safe class gathering cache hit and miss metrics on specific LORs
 */
public class LiteralObjectReferenceMetrics {
    /**
     * Maps each reference key to a holder whose Snapshot is replaced, never mutated. Entries are
     * added and never removed.
     */
    private final Map<String, AtomicReference<Snapshot>> current = new ConcurrentHashMap<>();

    /**
     * Immutable counts for one key, so a reader always sees a hit and miss pair that belong
     * together.
     */
    public static class Snapshot {
        private final String referenceKey;
        private final long cacheHits;
        private final long cacheMisses;

        private Snapshot(String referenceKey, long cacheHits, long cacheMisses) {
            this.referenceKey = referenceKey;
            this.cacheHits = cacheHits;
            this.cacheMisses = cacheMisses;
        }

        public String getReferenceKey() {
            return referenceKey;
        }

        public long getCacheHits() {
            return cacheHits;
        }

        public long getCacheMisses() {
            return cacheMisses;
        }

        /**
         * Returns a copy with the hit count raised by one; for example (k, 2 hits, 1 miss) becomes
         * (k, 3, 1). This is side-effect free, which matters because updateAndGet may call it more
         * than once.
         */
        private Snapshot onCacheHit() {
            return new Snapshot(referenceKey, cacheHits + 1, cacheMisses);
        }

        private Snapshot onCacheMiss() {
            return new Snapshot(referenceKey, cacheHits, cacheMisses + 1);
        }

        /**
         * Starting point for a newly seen key, with both counts at zero.
         */
        private static final class InitialSnapshot extends Snapshot {
            private InitialSnapshot(String referenceKey) {
                super(referenceKey, 0, 0);
            }
        }
    }

    /**
     * Get the current snapshot of tracked reference keys
     *
     * @return tracked reference keys
     */
    public Collection<Snapshot> getSnapshot() {
        // The current map size is only a capacity hint, since keys may be added while the loop
        // runs.
        List<Snapshot> snapshots = new ArrayList<>(current.size());
        for (AtomicReference<Snapshot> value : current.values()) {
            snapshots.add(value.get());
        }

        return snapshots;
    }

    public void onCacheHit(final String referenceKey) {
        // The holder is created at most once per key, even when threads race on the first event
        // for that key.
        final AtomicReference<Snapshot> atomicReference = current.computeIfAbsent(referenceKey,
                (key) -> new AtomicReference<>(new Snapshot.InitialSnapshot(key))
        );

        // Applies the increment atomically, retrying if another thread replaced the Snapshot in
        // between.
        atomicReference.updateAndGet((prev) -> prev.onCacheHit());
    }

    public void onCacheMiss(final String referenceKey) {
        final AtomicReference<Snapshot> atomicReference = current.computeIfAbsent(referenceKey,
                (key) -> new AtomicReference<>(new Snapshot.InitialSnapshot(key))
        );

        atomicReference.updateAndGet((prev) -> prev.onCacheMiss());
    }
}
