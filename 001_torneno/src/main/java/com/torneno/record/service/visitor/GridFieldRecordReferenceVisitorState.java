/*
 * Holds the working data that the grid-field visitor builds while walking one tree. It keeps
 * record references found so far, per-variable reference and save trackers keyed by Id, the ids
 * the current expression depends on, and the parameter ids still being tracked. All collections
 * are created empty when the object is built. The getters return the live collections, which the
 * support class changes in place.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Id;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GridFieldRecordReferenceVisitorState {
    private final RecordReferenceVisitorResults currentDependencies;
    private final Map<Id, GridFieldReferenceTracker> variableReferenceTrackerMap;
    private final Map<Id, GridFieldSaveTracker> saveTrackerMap;
    private final Set<Id> expressionDependentIds;
    private final Set<Id> gridFieldTrackedParameterIds;

    {
        currentDependencies = new RecordReferenceVisitorResults();
        variableReferenceTrackerMap = new HashMap<>();
        saveTrackerMap = new HashMap<>();
        expressionDependentIds = new HashSet<>();
        gridFieldTrackedParameterIds = new HashSet<>();
    }

    /**
     * Only the record dependencies and expression-dependent ids are merged here. Tracked parameter
     * ids and both tracker maps are merged by
     * GridFieldRecordReferenceVisitorSupport.mergeChildVisitorState, which calls this method as
     * its last step.
     */
    public void mergeRecordReferenceResults(GridFieldRecordReferenceVisitorState toMerge) {
        currentDependencies.mergeRecordReferenceResults(toMerge.currentDependencies);
        expressionDependentIds.addAll(toMerge.expressionDependentIds);
    }

    public RecordReferenceVisitorResults getCurrentDependencies() {
        return currentDependencies;
    }

    public Set<Id> getExpressionDependentIds() {
        return expressionDependentIds;
    }

    public Map<Id, GridFieldSaveTracker> getSaveTrackerMap() {
        return saveTrackerMap;
    }

    public Set<Id> getGridFieldTrackedParameterIds() {
        return gridFieldTrackedParameterIds;
    }

    public Map<Id, GridFieldReferenceTracker> getVariableReferenceTrackerMap() {
        return variableReferenceTrackerMap;
    }
}
