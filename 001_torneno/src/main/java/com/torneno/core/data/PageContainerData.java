package com.torneno.core.data;

/**
 * Interface representing data related to a page container, such as a portal. This encapsulates data for url stub
 * building.
 *
 */
public interface PageContainerData {

    String getUuid();

    /**
     * PortalData builds this from its page count and last full URL.
     */
    DataForUrl getDataForUrl();

    /**
     * PortalData reports true unless its builder called invalid().
     */
    boolean isValid();
}
