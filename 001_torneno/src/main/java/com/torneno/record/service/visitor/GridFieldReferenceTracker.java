/*
 * Stores, for one variable, the record references it has picked up, the ids it depends on that are
 * still unresolved, and the ids whose references it feeds. Trackers for the same variable are
 * combined with mergeReferenceTracker.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Id;

import java.util.HashSet;
import java.util.Set;

public class GridFieldReferenceTracker {
    private final Set<Id> unresolvedIds;
    private final Set<Id> idsReferencedBy;
    private final RecordReferenceVisitorResults references;

    {
        unresolvedIds = new HashSet<>();
        idsReferencedBy = new HashSet<>();
        references = new RecordReferenceVisitorResults();
    }


    /**
     * All three sets are merged by union into this tracker, and it is returned so the call can be
     * chained in computeIfAbsent and Map.merge.
     */
    public GridFieldReferenceTracker mergeReferenceTracker(GridFieldReferenceTracker other) {
        unresolvedIds.addAll(other.unresolvedIds);
        idsReferencedBy.addAll(other.idsReferencedBy);
        references.mergeRecordReferenceResults(other.references);

        return this;
    }

    public RecordReferenceVisitorResults getReferences() {
        return references;
    }

    public Set<Id> getUnresolvedIds() {
        return unresolvedIds;
    }

    public Set<Id> getIdsReferencedBy() {
        return idsReferencedBy;
    }
}
