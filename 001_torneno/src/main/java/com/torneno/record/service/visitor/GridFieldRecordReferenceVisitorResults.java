package com.torneno.record.service.visitor;

/**
 * The final results of the grid field visitor: the record references found, and whether the visit
 * met something it does not support, in which case the results are not to be used.
 */
public class GridFieldRecordReferenceVisitorResults {
    private final RecordReferenceVisitorResults results = new RecordReferenceVisitorResults();
    private boolean failedStatus = false;

    /**
     * The live results, so callers add to them in place.
     */
    public RecordReferenceVisitorResults getResults() {
        return results;
    }

    public boolean getFailedStatus() {
        return failedStatus;
    }

    public void setFailedStatus(boolean failedStatus) {
        this.failedStatus = failedStatus;
    }
}
