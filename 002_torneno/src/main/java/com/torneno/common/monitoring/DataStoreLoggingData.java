/*
 * Holds one data store operation's record for performance logging: the store, entity, operation
 * type and name, the three phase times, and whether it succeeded. Every field is fixed at
 * construction except the operation name, which has a setter.
 */
package com.torneno.common.monitoring;

import com.torneno.rdbms.PerformanceLog;

/**
 * Record of one operation against a data store, with the time spent preparing, executing and
 * transforming it. The total time is worked out by the collector as the sum of the three phases.
 */
public class DataStoreLoggingData extends LoggingData {
    private final String dataStore;
    private final String entity;
    /**
     * The operation kind as a PerformanceLog.OpType. The free-text operationName sits alongside it
     * for finer labelling.
     */
    private final PerformanceLog.OpType operation;
    /**
     * The only non-final field, so the name can be set or replaced after the record is built.
     */
    private String operationName;
    /**
     * The three phase times are stored exactly as given. The constructor does not check them for
     * sign or order.
     */
    private final long prepareTime;
    private final long executeTime;
    private final long transformTime;
    /**
     * Records whether the operation succeeded. The times are kept in either case.
     */
    private final boolean succeeded;

    public DataStoreLoggingData(String dataStore, String entity, PerformanceLog.OpType operation, String operationName,
            long prepareTime, long executeTime, long transformTime, boolean succeeded) {
        this.dataStore = dataStore;
        this.entity = entity;
        this.operation = operation;
        this.operationName = operationName;
        this.prepareTime = prepareTime;
        this.executeTime = executeTime;
        this.transformTime = transformTime;
        this.succeeded = succeeded;
    }

    public String getDataStore() {
        return dataStore;
    }

    public String getEntity() {
        return entity;
    }

    public PerformanceLog.OpType getOperation() {
        return operation;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public long getPrepareTime() {
        return prepareTime;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public long getTransformTime() {
        return transformTime;
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
