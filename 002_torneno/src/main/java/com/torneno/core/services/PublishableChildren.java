package com.torneno.core.services;

import com.torneno.suiteapi.common.ResultList;

/**
 * Splits child uuids into publishable ids and a ResultList of the rest.
 */
public class PublishableChildren {

    // Possible responses on list of child uuids
    public static final int RLIST_NOPERM = 0;     // user has no permission to view
    /**
     * Only RLIST_VALID is positive. A lack of view permission is 0, and the other failures are
     * negative.
     */
    public static final int RLIST_INVALID = -1;    // uuid not valid
    public static final int RLIST_VALID = 1;     // uuid valid
    public static final int RLIST_NO_PUB_PERM = -2; // user has no permission to publish
    public static final int RLIST_PM_NOT_VALID = -3;// process model not valid

    private ResultList unpublishableChildren;
    private Long[] publishableChildren;

    public ResultList getUnpublishableChildren() {
        return unpublishableChildren;
    }
    public void setUnpublishableChildren(ResultList unpublishableChildren) {
        this.unpublishableChildren = unpublishableChildren;
    }
    public Long[] getPublishableChildren() {
        return publishableChildren;
    }
    public void setPublishableChildren(Long[] publishableChildren) {
        this.publishableChildren = publishableChildren;
    }
}
