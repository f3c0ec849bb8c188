package com.torneno.common.monitoring;

import com.torneno.common.rest.ClientInteractionType;

/**
 * Record of one request of a mobile client for its list of actions available offline. Values the
 * client did not report are null.
 */
public class OfflineLoggingData extends LoggingData {
    private final ClientInteractionType interactionType;
    private final Long responseSize;
    private final Long totalActionCount;
    private final Long offlineActionCount;
    private final Long timeSinceLast;

    public OfflineLoggingData(long totalTime, ClientInteractionType interactionType, Long responseSize, Long totalActionCount,
            Long offlineActionCount, Long timeSinceLast) {
        super(totalTime);
        this.interactionType = interactionType;
        this.responseSize = responseSize;
        this.totalActionCount = totalActionCount;
        this.offlineActionCount = offlineActionCount;
        this.timeSinceLast = timeSinceLast;
    }

    public ClientInteractionType getInteractionType() {
        return interactionType;
    }

    public Long getResponseSize() {
        return responseSize;
    }

    public Long getTotalActionCount() {
        return totalActionCount;
    }

    public Long getOfflineActionCount() {
        return offlineActionCount;
    }

    /**
     * @return the time since the client's previous request for the list, in milliseconds
     */
    public Long getTimeSinceLast() {
        return timeSinceLast;
    }
}
