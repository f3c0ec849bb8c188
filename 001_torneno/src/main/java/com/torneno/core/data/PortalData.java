/*
 * Immutable description of a portal: its name, uuid, page count, last full url and validity. It is
 * built through its Builder and exposed to URL building as a PageContainerData.
 */
package com.torneno.core.data;

/**
 * Describes minimal information about the associated portal such as its name and the last full url.
 *
 */
public final class PortalData implements PageContainerData {
    private final String name;
    private final boolean isValid;
    private final String lastFullUrl;
    private final int pageCount;
    private final String uuid;

    private PortalData(Builder builder) {
        this.name = builder.name;
        this.isValid = builder.isValid;
        this.lastFullUrl = builder.lastFullUrl;
        this.pageCount = builder.pageCount;
        this.uuid = builder.uuid;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getLastFullUrl() {
        return lastFullUrl;
    }

    public boolean isValid() {
        return isValid;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Creates a new DataForUrl on each call from the page count and the last full url, so nothing
     * is cached.
     */
    public DataForUrl getDataForUrl() {
        return new DataForUrl(getPageCount(), getLastFullUrl());
    }

    public String getUuid() {
        return uuid;
    }

    public static final class Builder {
        /**
         * Portals are valid unless invalid() is called; no setter turns validity back on within
         * one builder.
         */
        private boolean isValid = true;
        private String name;
        private String lastFullUrl;
        /**
         * Stays 0 when pageCount is not called.
         */
        private int pageCount;
        private String uuid;

        public PortalData build() {
            return new PortalData(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder lastFullUrl(String lastFullUrl) {
            this.lastFullUrl = lastFullUrl;
            return this;
        }

        public Builder invalid() {
            this.isValid = false;
            return this;
        }

        public Builder pageCount(int pages) {
            this.pageCount = pages;
            return this;
        }

        /**
         * Sets the uuid that getUuid returns.
         */
        public Builder portalUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }
    }
}
