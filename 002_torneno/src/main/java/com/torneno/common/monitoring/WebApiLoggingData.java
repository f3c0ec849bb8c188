/*
 * Immutable snapshot of one web API call: endpoint identity, caller, HTTP method, status code,
 * execution time and response size. The constructor is private, so instances come only from the
 * builder that builder() returns. The aggregated-data classes in this package read it through the
 * getters.
 */
package com.torneno.common.monitoring;

public final class WebApiLoggingData extends LoggingData {
    private final String uuid;
    private final String urlAlias;
    private final String username;
    private final int statusCode;
    private final long executionTimeInMs;
    private final long responseSizeInBytes;
    private final String httpMethod;

    private WebApiLoggingData(String uuid, String urlAlias, String username, int statusCode, long executionTimeInMs, long responseSizeInBytes,
            String httpMethod) {
        this.uuid = uuid;
        this.urlAlias = urlAlias;
        this.username = username;
        this.statusCode = statusCode;
        this.executionTimeInMs = executionTimeInMs;
        this.responseSizeInBytes = responseSizeInBytes;
        this.httpMethod = httpMethod;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrlAlias() {
        return urlAlias;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getExecutionTimeInMs() {
        return executionTimeInMs;
    }

    public long getResponseSizeInBytes() {
        return responseSizeInBytes;
    }

    public String getUsername() {
        return username;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public static WebApiLoggingDataBuilder builder() {
        return new WebApiLoggingDataBuilder();
    }

    /**
     * Setters return the builder for chaining. Fields that are never set keep Java defaults: null
     * for the strings and 0 for the status code, time and size. A status of 0 falls in no
     * status-code bucket when aggregated, and a null uuid is not aggregated by the collector.
     */
    public static class WebApiLoggingDataBuilder {
        private String uuid;
        private String urlAlias;
        private String username;
        private int statusCode;
        private long executionTimeInMs;
        private long responseSizeInBytes;
        private String httpMethod;

        public WebApiLoggingDataBuilder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public WebApiLoggingDataBuilder urlAlias(String urlAlias) {
            this.urlAlias = urlAlias;
            return this;
        }

        public WebApiLoggingDataBuilder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public WebApiLoggingDataBuilder executionTimeInMs(long executionTimeInMs) {
            this.executionTimeInMs = executionTimeInMs;
            return this;
        }

        public WebApiLoggingDataBuilder responseSizeInBytes(long responseSizeInBytes) {
            this.responseSizeInBytes = responseSizeInBytes;
            return this;
        }

        public WebApiLoggingDataBuilder username(String username) {
            this.username = username;
            return this;
        }

        public WebApiLoggingDataBuilder httpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several records, changing fields between calls.
         */
        public WebApiLoggingData build() {
            return new WebApiLoggingData(uuid, urlAlias, username, statusCode, executionTimeInMs, responseSizeInBytes, httpMethod);
        }
    }
}
