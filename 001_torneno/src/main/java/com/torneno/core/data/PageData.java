package com.torneno.core.data;

import java.util.List;

/**
 * Interface encapsulating data for a page or page group. This data should be sufficient to store page or page group data
 * and build a url stub given the item to look up being a page or page group
 *
 */
public interface PageData<T extends PageContainerData> {

    /*
     * Retrieves the list of object inputs for the page.
     */
    List<ObjectInputData> getObjectInputs();

    /*
     * Get whether encryption should be done against object uuid parameters in the page.
     */
    boolean areUrlParametersEncrypted();

    /*
     * Get whether AutoContextUpdate is enabled on the page.
     */
    boolean autoContextUpdateEnabled();

    /**
     * Typed by T so each implementation returns its own container type. PortalPageData returns
     * PortalData.
     */
    T getPageContainerData();

    String getGroupUrlStub();

    String getUrlStub();

    String getPageUuid();

    /**
     * Reports whether this data describes a page group rather than a single page.
     */
    boolean isGroup();

    /**
     * PortalPageData reports true unless its builder called invalid().
     */
    boolean isValid();
}
