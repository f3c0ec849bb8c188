/*
 * Fallback retriever that reports no submitted task IDs for any offline form UUID, null included.
 */
package com.torneno.core.expr.fn.task;

public class DefaultSubmittedOfflineTaskRetriever implements SubmittedOfflineTaskRetriever{
    private static final Integer[] EMPTY_ARRAY = new Integer[0];

    @Override
    public Integer[] getSubmittedTaskIds(String offlineFormUuid) {
        return EMPTY_ARRAY;
    }
}
