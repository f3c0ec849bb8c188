package com.torneno.suiteapi.process.analytics2;

/**
 * The process analytics engines' service: reports over the processes and tasks.
 */
public interface ProcessAnalyticsService {
}
