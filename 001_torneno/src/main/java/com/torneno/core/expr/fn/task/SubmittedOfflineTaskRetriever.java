package com.torneno.core.expr.fn.task;

import com.google.j2objc.annotations.ObjectiveCName;

/**
 * Keeps the Objective-C name equal to the Java interface name under j2objc translation.
 */
@ObjectiveCName("SubmittedOfflineTaskRetriever")
public interface SubmittedOfflineTaskRetriever {
    /*
		Retrieves a list of offline submitted task ids for a given offline form
		 */
    public Integer [] getSubmittedTaskIds(String offlineFormUuid);
}
