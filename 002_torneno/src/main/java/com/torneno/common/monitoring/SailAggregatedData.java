/*
 * Aggregates per-request SAIL logging records into running counters and min/mean/max metrics, and
 * turns them back into column values for monitoring output. Each recordData call feeds the
 * total-time metric, a per-client counter, an evaluation-type tally overall and per endpoint type,
 * offline start-form metrics, size and component metrics, UI state timings and partial-render
 * timings. getValueForColumn reads those accumulators by SailMetricColumn constant name, while
 * identifying columns such as record, process or task IDs come from the one record given to the
 * constructor. reset clears every accumulator but keeps that record, and isEmpty looks only at the
 * total-time metric's count, which recordData feeds first on every call. getTraceLine instead
 * formats a single record straight into the trace-visible columns, in enum declaration order.
 */
package com.torneno.common.monitoring;

import com.torneno.common.EnumeratedCounter;
import com.torneno.common.rest.ClientInteractionType;
import com.torneno.common.rest.OfflineFormSubmissionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Represents the logging block for SAIL.
 */
class SailAggregatedData extends AggregatedData<SailXrayLoggingData> {

    /**
     * Used only to report an unknown column name in getValueForColumn.
     */
    private static final Logger LOG = Logger.getLogger(SailAggregatedData.class);

    /**
     * The record passed to the constructor; getValueForColumn reads every identifying column
     * (interface type, record, report, process, task and internal IDs) from it, and neither
     * recordData nor reset replaces it, so those values describe that first record rather than the
     * aggregate.
     */
    private SailXrayLoggingData data;

    // summary data at each level
    private Metric totalTime = new Metric();
    /**
     * For each record exactly one of these three is incremented when its client is WEB, IOS or
     * ANDROID; any other client value increments none, so the three can add up to less than the
     * total evaluation count.
     */
    private AtomicInteger clientWeb = new AtomicInteger();
    private AtomicInteger clientIos = new AtomicInteger();
    private AtomicInteger clientAndroid = new AtomicInteger();
    /**
     * recordUiStateStatistics increments exactly one of these two per record, so together they
     * equal the number of records recorded since the last reset.
     */
    private AtomicInteger uiStateStateless = new AtomicInteger();
    private AtomicInteger uiStateStateful = new AtomicInteger();

    /**
     * Tallies evaluations by type for one scope (all records, or one endpoint group); being an
     * inner class it is created alongside each SailAggregatedData.
     */
    private class EvaluationMetric {
        // track each evaluation type separately for each endpoint
        private AtomicInteger initialLoads = new AtomicInteger();
        private AtomicInteger saves = new AtomicInteger();
        private AtomicInteger submissions = new AtomicInteger();
        private AtomicInteger others = new AtomicInteger();

        /**
         * For example, INITIAL_LOAD, SAVE, SAVE, REEVALUATION leave initialLoads 1, saves 2,
         * submissions 0 and others 1, so getTotal returns 4.
         */
        void evaluation(SailXrayLoggingData.EvaluationType evaluationType) {
            switch(evaluationType) {
            case INITIAL_LOAD:
                initialLoads.incrementAndGet();
                break;
            case SAVE:
                saves.incrementAndGet();
                break;
            case SUBMISSION:
                submissions.incrementAndGet();
                break;
            case REEVALUATION:
                // Re-evaluations have no getter of their own; they show up only inside getTotal.
                others.incrementAndGet();
                break;
            // Any other evaluation type changes no counter and is therefore missing from getTotal
            // as well.
            default:
                break;
            }
        }

        /**
         * Swaps in fresh zeroed counters instead of calling set(0) on the existing ones.
         */
        void reset() {
            initialLoads = new AtomicInteger();
            saves = new AtomicInteger();
            submissions = new AtomicInteger();
            others = new AtomicInteger();
        }

        /**
         * Each getter boxes the counter's current value into an Integer for the column output.
         */
        Integer getInitialLoads() {
            return initialLoads.get();
        }

        Integer getSaves() {
            return saves.get();
        }

        Integer getSubmissions() {
            return submissions.get();
        }

        /**
         * Reads the four counters one after another, so the sum includes others even though no
         * column shows that counter alone.
         */
        Integer getTotal() {
            return initialLoads.get() + saves.get() + submissions.get() + others.get();
        }
    }

    // summary data at each level
    private EvaluationMetric evaluations = new EvaluationMetric();
    /**
     * Context, interface and component metrics are fed through recordIfNotNull, so records lacking
     * a value leave these untouched and their counts may trail totalTime's.
     */
    private Metric contextBytes = new Metric();
    private Metric interfaceBytes = new Metric();
    private Metric componentCount = new Metric();
    /**
     * Per-endpoint tallies: record and report dashboards each have their own, START_FORM and
     * RELATED_ACTION_START_FORM share startFormEvaluations, and TASK_FORM and
     * RELATED_ACTION_TASK_FORM share taskFormEvaluations.
     */
    private EvaluationMetric recordDashboardEvaluations = new EvaluationMetric();
    private EvaluationMetric reportDashboardEvaluations = new EvaluationMetric();
    private EvaluationMetric startFormEvaluations = new EvaluationMetric();
    private EvaluationMetric taskFormEvaluations = new EvaluationMetric();
    /**
     * UI state timings in milliseconds, each recorded only when the record carries that timing.
     */
    private Metric uiStateDatabaseWrites = new Metric();
    private Metric uiStateDatabaseReads = new Metric();
    private Metric uiStateEncryption = new Metric();
    private Metric uiStateCompression = new Metric();
    /**
     * Fed only for START_FORM records whose offline request type is ACTION_FORM; the size is
     * interface bytes plus context bytes.
     */
    private Metric actionFormCacheEvaluationTime = new Metric();
    private Metric actionFormCacheSize = new Metric();
    /**
     * Fed only for START_FORM records whose offline request type is OFFLINE_SUBMISSION, with the
     * same size formula as the action form cache.
     */
    private Metric offlineSubmissionEvaluationTime = new Metric();
    private Metric offlineSubmissionsSize = new Metric();
    /**
     * Exactly one of these two is incremented per record, depending on whether it was partially
     * rendered.
     */
    private AtomicInteger uiPartialRenders = new AtomicInteger();
    private AtomicInteger uiFullRenders = new AtomicInteger();
    /**
     * Partial-render timings, recorded only when present on the record, whichever render counter
     * was bumped.
     */
    private Metric partialRenderDiff = new Metric();
    private Metric partialRenderUiCompression = new Metric();
    /**
     * Counts per enum value plus an overall total; a record adds to these only when its
     * interaction type or submission result is non-null.
     */
    private EnumeratedCounter<ClientInteractionType> actionFormCacheInteractionTypes = new EnumeratedCounter<>();
    private EnumeratedCounter<OfflineFormSubmissionResult> offlineSubmissionResult = new EnumeratedCounter<>();

    @Override
    public boolean isEmpty() {
        // recordData records into totalTime first on every call, so its count serves as the record
        // count; a freshly built or reset instance reports empty.
        return totalTime.getCount() == 0L;
    }

    @Override
    protected void reset() {
        // Every accumulator declared above is cleared here while data is kept; any accumulator
        // added later needs its own line here or it would carry values across resets.
        totalTime.reset();
        evaluations.reset();
        contextBytes.reset();
        interfaceBytes.reset();
        componentCount.reset();
        recordDashboardEvaluations.reset();
        reportDashboardEvaluations.reset();
        startFormEvaluations.reset();
        taskFormEvaluations.reset();
        uiStateDatabaseWrites.reset();
        uiStateDatabaseReads.reset();
        uiStateCompression.reset();
        uiStateEncryption.reset();
        uiStateStateless.set(0);
        uiStateStateful.set(0);
        actionFormCacheEvaluationTime.reset();
        actionFormCacheSize.reset();
        offlineSubmissionEvaluationTime.reset();
        offlineSubmissionsSize.reset();
        offlineSubmissionResult.reset();
        actionFormCacheInteractionTypes.reset();
        clientWeb.set(0);
        clientIos.set(0);
        clientAndroid.set(0);
        partialRenderDiff.reset();
        partialRenderUiCompression.reset();
        uiPartialRenders.set(0);
        uiFullRenders.set(0);
    }

    @Override
    public AggregatedColumn[] getColumns() {
        // The full column set; which level shows a column is decided by that column's own flags.
        return SailMetricColumn.values();
    }

    @Override
    public Object getValueForColumn(String column) {
        try {
            // The argument is matched against the enum constant name (such as EVALUATIONS_TOTAL),
            // not the display name; an unknown name throws IllegalArgumentException, caught below.
            switch (SailMetricColumn.valueOf(column)) {
            case INTERFACE_TYPE:
                // Identifying columns come from the constructor's record, not from the aggregate.
                return data.getInterfaceType();
            case EVALUATIONS_TOTAL:
                // The total-time metric's count doubles as the number of records aggregated.
                return totalTime.getCount();
            case EVALUATIONS_WEB:
                // These client, stateful/stateless and render columns hand back the counter object
                // itself rather than a boxed snapshot, unlike the EvaluationMetric getters.
                return clientWeb;
            case EVALUATIONS_IOS:
                return clientIos;
            case EVALUATIONS_ANDROID:
                return clientAndroid;
            case INITIAL_LOADS:
                return evaluations.getInitialLoads();
            case SAVES:
                return evaluations.getSaves();
            case SUBMISSIONS:
                return evaluations.getSubmissions();
            case EVALUATION_TIME_MEAN:
                return totalTime.getMean();
            case EVALUATION_TIME_MIN:
                return totalTime.getMin();
            case EVALUATION_TIME_MAX:
                return totalTime.getMax();
            case CONTEXT_BYTES_MEAN:
                return contextBytes.getMean();
            case CONTEXT_BYTES_MIN:
                return contextBytes.getMin();
            case CONTEXT_BYTES_MAX:
                return contextBytes.getMax();
            case INTERFACE_BYTES_MEAN:
                return interfaceBytes.getMean();
            case INTERFACE_BYTES_MIN:
                return interfaceBytes.getMin();
            case INTERFACE_BYTES_MAX:
                return interfaceBytes.getMax();
            case COMPONENT_COUNT_MEAN:
                return componentCount.getMean();
            case COMPONENT_COUNT_MIN:
                return componentCount.getMin();
            case COMPONENT_COUNT_MAX:
                return componentCount.getMax();
            case RECORD_TYPE:
                return data.getRecordType();
            case RECORD_ID:
                return data.getRecordId();
            case RECORD_DASHBOARD_ID:
                return data.getRecordDashboardId();
            case RECORD_DASHBOARD_EVALUATIONS_TOTAL:
                // Totals include re-evaluations, which have no separate column.
                return recordDashboardEvaluations.getTotal();
            case RECORD_DASHBOARD_INITIAL_LOADS:
                return recordDashboardEvaluations.getInitialLoads();
            case REPORT_URL_STUB:
                return data.getReportUrlStub();
            case REPORT_DASHBOARD_EVALUATIONS_TOTAL:
                return reportDashboardEvaluations.getTotal();
            case REPORT_DASHBOARD_INITIAL_LOADS:
                return reportDashboardEvaluations.getInitialLoads();
            case PROCESS_MODEL_ID:
                return data.getProcessModelId();
            case PROCESS_ID:
                return data.getProcessId();
            case START_FORM_EVALUATIONS_TOTAL:
                return startFormEvaluations.getTotal();
            case START_FORM_INITIAL_LOADS:
                return startFormEvaluations.getInitialLoads();
            case START_FORM_SUBMISSIONS:
                return startFormEvaluations.getSubmissions();
            case TASK_ID:
                return data.getTaskId();
            case TASK_FORM_EVALUATIONS_TOTAL:
                return taskFormEvaluations.getTotal();
            case TASK_FORM_INITIAL_LOADS:
                return taskFormEvaluations.getInitialLoads();
            case TASK_FORM_SAVES:
                return taskFormEvaluations.getSaves();
            case TASK_FORM_SUBMISSIONS:
                return taskFormEvaluations.getSubmissions();
            case INTERNAL_ID:
                return data.getInternalId();
            case UI_STATE_DB_WRITES_MAX:
                return uiStateDatabaseWrites.getMax();
            case UI_STATE_DB_WRITES_MEAN:
                return uiStateDatabaseWrites.getMean();
            case UI_STATE_DB_WRITES_MIN:
                return uiStateDatabaseWrites.getMin();
            case UI_STATE_DB_READS_MAX:
                return uiStateDatabaseReads.getMax();
            case UI_STATE_DB_READS_MEAN:
                return uiStateDatabaseReads.getMean();
            case UI_STATE_DB_READS_MIN:
                return uiStateDatabaseReads.getMin();
            case UI_STATE_COMPRESSION_MAX:
                return uiStateCompression.getMax();
            case UI_STATE_COMPRESSION_MEAN:
                return uiStateCompression.getMean();
            case UI_STATE_COMPRESSION_MIN:
                return uiStateCompression.getMin();
            case UI_STATE_ENCRYPTION_MAX:
                return uiStateEncryption.getMax();
            case UI_STATE_ENCRYPTION_MEAN:
                return uiStateEncryption.getMean();
            case UI_STATE_ENCRYPTION_MIN:
                return uiStateEncryption.getMin();
            case RESPONSES_STATEFUL:
                return uiStateStateful;
            case RESPONSES_STATELESS:
                return uiStateStateless;
            case FOREGROUND_ACTION_FORM_CACHE_COUNT:
                return actionFormCacheInteractionTypes.getCount(ClientInteractionType.FOREGROUND);
            case MAX_ACTION_FORM_CACHE_EVAL_TIME:
                return actionFormCacheEvaluationTime.getMax();
            case MAX_ACTION_FORM_CACHE_SIZE:
                return actionFormCacheSize.getMax();
            case MAX_OFFLINE_SUBMISSIONS_EVAL_TIME:
                return offlineSubmissionEvaluationTime.getMax();
            case MAX_OFFLINE_SUBMISSIONS_SIZE:
                return offlineSubmissionsSize.getMax();
            case MEAN_ACTION_FORM_CACHE_EVAL_TIME:
                return actionFormCacheEvaluationTime.getMean();
            case MEAN_ACTION_FORM_CACHE_SIZE:
                return actionFormCacheSize.getMean();
            case MEAN_OFFLINE_SUBMISSIONS_EVAL_TIME:
                return offlineSubmissionEvaluationTime.getMean();
            case MEAN_OFFLINE_SUBMISSIONS_SIZE:
                return offlineSubmissionsSize.getMean();
            case MIN_ACTION_FORM_CACHE_EVAL_TIME:
                return actionFormCacheEvaluationTime.getMin();
            case MIN_ACTION_FORM_CACHE_SIZE:
                return actionFormCacheSize.getMin();
            case MIN_OFFLINE_SUBMISSIONS_EVAL_TIME:
                return offlineSubmissionEvaluationTime.getMin();
            case MIN_OFFLINE_SUBMISSIONS_SIZE:
                return offlineSubmissionsSize.getMin();
            case OFFLINE_SUBMISSIONS_ATTEMPTED:
                // Attempts are the total over recorded results, so offline submissions with a null
                // result are not counted as attempted.
                return offlineSubmissionResult.getTotalCount();
            case OFFLINE_SUBMISSIONS_SUCCEEDED:
                return offlineSubmissionResult.getCount(OfflineFormSubmissionResult.SUCCEEDED);
            case OFFLINE_SUBMISSION_FORM_MISMATCH_FAILURES:
                return offlineSubmissionResult.getCount(OfflineFormSubmissionResult.MISMATCH_FAILURE);
            case OFFLINE_SUBMISSION_VALIDATION_FAILURES:
                return offlineSubmissionResult.getCount(OfflineFormSubmissionResult.VALIDATION_FAILURE);
            case REQUESTED_ACTION_FORM_CACHE_COUNT:
                return actionFormCacheInteractionTypes.getCount(ClientInteractionType.REQUESTED);
            case SCHEDULED_ACTION_FORM_CACHE_COUNT:
                return actionFormCacheInteractionTypes.getCount(ClientInteractionType.SCHEDULED);
            case TOTAL_ACTION_FORM_CACHE_COUNT:
                return actionFormCacheInteractionTypes.getTotalCount();
            case RESPONSES_PARTIALLY_RENDERED:
                return uiPartialRenders;
            case RESPONSES_FULLY_RENDERED:
                return uiFullRenders;
            case PARTIAL_RENDER_DIFF_MIN:
                return partialRenderDiff.getMin();
            case PARTIAL_RENDER_DIFF_MEAN:
                return partialRenderDiff.getMean();
            case PARTIAL_RENDER_DIFF_MAX:
                return partialRenderDiff.getMax();
            case PARTIAL_RENDER_UI_COMPRESSION_MIN:
                return partialRenderUiCompression.getMin();
            case PARTIAL_RENDER_UI_COMPRESSION_MEAN:
                return partialRenderUiCompression.getMean();
            case PARTIAL_RENDER_UI_COMPRESSION_MAX:
                return partialRenderUiCompression.getMax();
            // Columns without a case here, such as the trace-only CLIENT, USERNAME or
            // EVALUATION_TIME, yield null.
            default:
                return null;
            }
        } catch (IllegalArgumentException iae) {
            // Unknown column names are logged and answered with null rather than thrown to the
            // caller.
            LOG.error("Attempt to access invalid SAIL data column [" + column + "]");
            return null;
        }
    }

    /**
     * Lets optional values skip the metric entirely, so absent data does not drag the min or mean
     * toward a default.
     */
    private void recordIfNotNull(Metric metric, Long value) {
        if (value != null) {
            metric.record(value);
        }
    }

    @Override
    public void recordData(SailXrayLoggingData loggingData) {
        // Recorded before anything else and without a null check, which is what lets isEmpty and
        // EVALUATIONS_TOTAL rely on this metric's count.
        totalTime.record(loggingData.getTotalTime());

        // use a singular field to track client level requests for data/interface generation
        switch (loggingData.getClient()) {
            case WEB:
                clientWeb.incrementAndGet();
                break;
            case IOS:
                clientIos.incrementAndGet();
                break;
            case ANDROID:
                clientAndroid.incrementAndGet();
                break;
            // Unlisted clients are still counted in the total and evaluation tallies, just not in
            // a per-client column.
            default:
                break;
        }

        // track each endpoint type and which type of evaluation was run
        SailXrayLoggingData.EvaluationType evaluationType = loggingData.getEvaluationType();
        // Every record counts once in the overall tally, regardless of endpoint type.
        evaluations.evaluation(evaluationType);
        // There is no default branch: any other endpoint type adds to the overall tally only, with
        // no per-endpoint counting.
        switch (loggingData.getEndpointType()) {
        case RECORD_DASHBOARD:
            recordDashboardEvaluations.evaluation(evaluationType);
            break;
        case REPORT_DASHBOARD:
            reportDashboardEvaluations.evaluation(evaluationType);
            break;
        case START_FORM:
            // start forms can be the offline action forms as well
            switch (loggingData.getOfflineRequestType()) {
                case ACTION_FORM:
                    actionFormCacheEvaluationTime.record(loggingData.getTotalTime());
                    // A missing context size counts as zero, so interface bytes 1200 with context
                    // bytes 300 records 1500, and with no context bytes records 1200.
                    actionFormCacheSize.record(loggingData.getInterfaceBytes() + (loggingData.getContextBytes() == null ? 0 : loggingData.getContextBytes()));
                    ClientInteractionType interactionType = loggingData.getInteractionType();
                    // A null interaction type still records time and size, so the cache count
                    // columns can be lower than the number of action form records.
                    if (interactionType != null) {
                        actionFormCacheInteractionTypes.increment(interactionType);
                    }
                    break;
                case OFFLINE_SUBMISSION:
                    // Same timing and size handling as the action form branch, kept in separate
                    // metrics.
                    offlineSubmissionEvaluationTime.record(loggingData.getTotalTime());
                    offlineSubmissionsSize.record(loggingData.getInterfaceBytes() + (loggingData.getContextBytes() == null ? 0 : loggingData.getContextBytes()));
                    OfflineFormSubmissionResult submissionResult = loggingData.getSubmissionResult();
                    if (submissionResult != null) {
                        offlineSubmissionResult.increment(submissionResult);
                    }
                    break;
                default:
                    break;
            }
            // Runs after the offline switch, so every START_FORM record, offline or not, is also
            // tallied in startFormEvaluations.
            startFormEvaluations.evaluation(evaluationType);
            break;
        // Related-action start forms share the start-form tally but skip the offline metrics.
        case RELATED_ACTION_START_FORM:
            startFormEvaluations.evaluation(evaluationType);
            break;
        // Task forms and related-action task forms fall through into one shared tally.
        case TASK_FORM:
        case RELATED_ACTION_TASK_FORM:
            taskFormEvaluations.evaluation(evaluationType);
            break;
        }

        // record other metrics
        recordIfNotNull(contextBytes, loggingData.getContextBytes() == null ? null : loggingData.getContextBytes().longValue());
        // Each value is checked before longValue is called, so a missing value becomes a null Long
        // and is skipped instead of being dereferenced.
        recordIfNotNull(interfaceBytes, loggingData.getInterfaceBytes() == null ? null : loggingData.getInterfaceBytes().longValue());
        recordIfNotNull(componentCount, loggingData.getComponentCount() == null ? null : loggingData.getComponentCount().longValue());

        // UI state and partial rendering statistics are recorded last, for every record, whatever
        // its endpoint type.
        recordUiStateStatistics(loggingData);

        recordPartialRenderingStatistics(loggingData);
    }

    /**
     * Splits records into stateful and stateless, then records each UI state timing that is
     * present; a present timing is recorded whichever branch was taken.
     */
    private void recordUiStateStatistics(SailXrayLoggingData loggingData) {
        // whether or not the interface has been evaluated statefully
        if (loggingData.getStatefulResponse()) {
            uiStateStateful.incrementAndGet();
        } else {
            uiStateStateless.incrementAndGet();
        }

        // ui state metrics
        recordIfNotNull(uiStateCompression, loggingData.getUiStateCompressionTimeMillis());
        recordIfNotNull(uiStateEncryption, loggingData.getUiStateEncryptionTimeMillis());
        recordIfNotNull(uiStateDatabaseWrites, loggingData.getUiStateDatabaseWriteTimeMillis());
        recordIfNotNull(uiStateDatabaseReads, loggingData.getUiStateDatabaseReadTimeMillis());
    }

    /**
     * Splits records into partial and full renders, then records the diff and compression timings
     * when present.
     */
    private void recordPartialRenderingStatistics(SailXrayLoggingData loggingData) {
        if (loggingData.getPartiallyRendered()) {
            uiPartialRenders.incrementAndGet();
        } else {
            uiFullRenders.incrementAndGet();
        }

        recordIfNotNull(partialRenderDiff, loggingData.getPartialRenderDiffTimeMillis());
        recordIfNotNull(partialRenderUiCompression, loggingData.getPartialRenderUiCompressionTimeMillis());
    }

    /**
     * Possible columns that are monitored.
     * Boolean fields are if the column should shown in (in order): TRACE,SUMMARY,DETAILS
     */
    public static enum SailMetricColumn implements AggregatedColumn {
        /**
         * Declaration order matters: getTraceLine walks these constants in order, so the trace
         * line's field order follows this list and a reordering changes the trace output.
         */
        INTERFACE_TYPE("Interface Type",                            true,  false, true ),
        /**
         * Columns that are trace-only, such as CLIENT through COMPONENT_COUNT, have no case in
         * getValueForColumn and only ever get values from getTraceLine.
         */
        CLIENT("Client",                                            true,  false, false ),
        EVALUATION_TYPE("Evaluation Type",                          true,  false, false ),
        USERNAME("Username",                                        true,  false, false ),
        EVALUATION_TIME("Server Evaluation Time (ms)",              true,  false, false ),
        CONTEXT_BYTES("Context Size (bytes)",                       true,  false, false ),
        INTERFACE_BYTES("Interface Size (bytes)",                   true,  false, false ),
        COMPONENT_COUNT("Component Count",                          true,  false, false ),
        /**
         * Summary and details columns are aggregate values served by getValueForColumn.
         */
        EVALUATIONS_TOTAL("Total Evaluations",                      false, true,  true  ),
        EVALUATIONS_WEB("Web Client Evaluations",                   false, true,  true  ),
        EVALUATIONS_IOS("IOS Client Evaluations",                   false, true,  true  ),
        EVALUATIONS_ANDROID("Android Client Evaluations",           false, true,  true  ),
        INITIAL_LOADS("Initial Loads",                              false, false, true  ),
        SAVES("Saves",                                              false, false, true  ),
        SUBMISSIONS("Submissions",                                  false, false, true  ),
        EVALUATION_TIME_MEAN("Mean Total Evaluation Time (ms)",     false, true,  true  ),
        EVALUATION_TIME_MIN("Minimum Total Evaluation Time (ms)",   false, true,  true  ),
        EVALUATION_TIME_MAX("Maximum Total Evaluation time (ms)",   false, true,  true  ),
        CONTEXT_BYTES_MEAN("Mean Context Size (bytes)",             false, true,  true  ),
        CONTEXT_BYTES_MIN("Minimum Context Size (bytes)",           false, true,  true  ),
        CONTEXT_BYTES_MAX("Maximum Context Size (bytes)",           false, true,  true  ),
        INTERFACE_BYTES_MEAN("Mean Interface Size (bytes)",         false, true,  true  ),
        INTERFACE_BYTES_MIN("Minimum Interface Size (bytes)",       false, true,  true  ),
        INTERFACE_BYTES_MAX("Maximum Interface Size (bytes)",       false, true,  true  ),
        COMPONENT_COUNT_MEAN("Mean Component Count",                false, true,  true  ),
        COMPONENT_COUNT_MIN("Minimum Component Count",              false, true,  true  ),
        COMPONENT_COUNT_MAX("Maximum Component Count",              false, true,  true  ),
        RECORD_TYPE("Record Type",                                  true,  false, true  ),
        RECORD_ID("Record ID",                                      true,  false, true  ),
        RECORD_DASHBOARD_ID("Record Dashboard ID",                  true,  false, true  ),
        /**
         * Per-endpoint totals appear in the summary but not in details.
         */
        RECORD_DASHBOARD_EVALUATIONS_TOTAL("Total Record Dashboard Evaluations", false, true,  false ),
        RECORD_DASHBOARD_INITIAL_LOADS("Total Record Dashboard Initial Loads",   false, true,  false ),
        REPORT_URL_STUB("Report URL Stub",                          true,  false, true  ),
        REPORT_DASHBOARD_EVALUATIONS_TOTAL("Total Report Dashboard Evaluations", false, true, false ),
        REPORT_DASHBOARD_INITIAL_LOADS("Total Report Dashboard Initial Loads",   false, true, false ),
        PROCESS_MODEL_ID("Process Model ID",                        true,  false, true  ),
        PROCESS_ID("Process ID",                                    true,  false, true  ),
        START_FORM_EVALUATIONS_TOTAL("Total Start Form Evaluations",false, true,  false ),
        START_FORM_INITIAL_LOADS("Total Start Form Initial Loads",  false, true,  false ),
        START_FORM_SUBMISSIONS("Total Start Form Submissions",      false, true,  false ),
        TASK_ID("Task ID",                                          true,  false, true  ),
        TASK_FORM_EVALUATIONS_TOTAL("Total Task Form Evaluations",  false, true,  false ),
        TASK_FORM_INITIAL_LOADS("Total Task Form Initial Loads",    false, true,  false  ),
        TASK_FORM_SAVES("Total Task Form Saves",                    false, true,  false ),
        TASK_FORM_SUBMISSIONS("Total Task Form Submission",         false, true,  false ),
        INTERNAL_ID("Internal Code",                                true,  false, true  ),
        // UI State columns
        UI_STATE_DB_WRITE_TIME("UI State Database Update Time (ms)", true, false, false ),
        /**
         * Raw per-record timings go to trace only; their mean, minimum and maximum columns below
         * are the aggregated forms.
         */
        UI_STATE_DB_READ_TIME("UI State Database Fetch Time (ms)", true, false, false ),
        UI_STATE_DB_WRITES_MEAN("Mean UI State Database Update Time (ms)", false, true, true ),
        UI_STATE_DB_WRITES_MIN("Minimum UI State Database Update Time (ms)", false, true, true ),
        UI_STATE_DB_WRITES_MAX("Maximum UI State Database Update Time (ms)", false, true, true ),
        UI_STATE_DB_READS_MEAN("Mean UI State Database Fetch Time (ms)", false, true, true ),
        UI_STATE_DB_READS_MIN("Minimum UI State Database Fetch Time (ms)", false, true, true ),
        UI_STATE_DB_READS_MAX("Maximum UI State Database Fetch Time (ms)", false, true, true ),
        UI_STATE_COMPRESSION_TIME("UI State Compression Time (ms)", true, false, false ),
        UI_STATE_ENCRYPTION_TIME("UI State Encryption Time (ms)", true, false, false ),
        UI_STATE_COMPRESSION_MEAN("Mean UI State Compression Time (ms)", false, true, true ),
        UI_STATE_COMPRESSION_MIN("Minimum UI State Compression Time (ms)", false, true, true ),
        UI_STATE_COMPRESSION_MAX("Maximum UI State Compression Time (ms)", false, true, true ),
        UI_STATE_ENCRYPTION_MEAN("Mean UI State Encryption Time (ms)", false, true, true ),
        UI_STATE_ENCRYPTION_MIN("Minimum UI State Encryption Time (ms)", false, true, true ),
        UI_STATE_ENCRYPTION_MAX("Maximum UI State Encryption Time (ms)", false, true, true ),
        /**
         * Stateful and stateless counts add up to the total evaluations.
         */
        RESPONSES_STATEFUL("Evaluations With Stateful Context", false, true, true ),
        RESPONSES_STATELESS("Evaluations With Stateless Context", false, true, true ),
        // Action Form Cache columns
        TOTAL_ACTION_FORM_CACHE_COUNT("Total Action Form Cache Count", false, true, true ),
        SCHEDULED_ACTION_FORM_CACHE_COUNT("Scheduled Action Form Cache Count", false, true, true ),
        FOREGROUND_ACTION_FORM_CACHE_COUNT("Foreground Action Form Cache Count", false, true, true ),
        REQUESTED_ACTION_FORM_CACHE_COUNT("Requested Action Form Cache Count", false, true, true ),
        MEAN_ACTION_FORM_CACHE_EVAL_TIME("Mean Action Form Cache Evaluation Time (ms)", false, true, true ),
        MIN_ACTION_FORM_CACHE_EVAL_TIME("Minimum Action Form Cache Evaluation Time (ms)", false, true, true ),
        MAX_ACTION_FORM_CACHE_EVAL_TIME("Maximum Action Form Cache Evaluation Time (ms)", false, true, true ),
        MEAN_ACTION_FORM_CACHE_SIZE("Mean Action Form Cache Size (bytes)", false, true, true ),
        MIN_ACTION_FORM_CACHE_SIZE("Minimum Action Form Cache Size (bytes)", false, true, true ),
        MAX_ACTION_FORM_CACHE_SIZE("Maximum Action Form Cache Size (bytes)", false, true, true ),
        // Offline Submission columns
        OFFLINE_SUBMISSIONS_ATTEMPTED("Offline Submissions Attempted", false, true, true ),
        OFFLINE_SUBMISSIONS_SUCCEEDED("Offline Submissions Succeeded", false, true, true ),
        OFFLINE_SUBMISSION_VALIDATION_FAILURES("Offline Submission Validation Failures", false, true, true ),
        OFFLINE_SUBMISSION_FORM_MISMATCH_FAILURES("Offline Submission Form Mismatch Failures", false, true, true ),
        MEAN_OFFLINE_SUBMISSIONS_EVAL_TIME("Mean Offline Submissions Evaluation Time (ms)", false, true, true ),
        MIN_OFFLINE_SUBMISSIONS_EVAL_TIME("Minimum Offline Submissions Evaluation Time (ms)", false, true, true ),
        MAX_OFFLINE_SUBMISSIONS_EVAL_TIME("Maximum Offline Submissions Evaluation Time (ms)", false, true, true ),
        MEAN_OFFLINE_SUBMISSIONS_SIZE("Mean Offline Submissions Size (bytes)", false, true, true ),
        MIN_OFFLINE_SUBMISSIONS_SIZE("Minimum Offline Submissions Size (bytes)", false, true, true ),
        MAX_OFFLINE_SUBMISSIONS_SIZE("Maximum Offline Submissions Size (bytes)", false, true, true ),
        // Partial rendering columns
        RESPONSES_PARTIALLY_RENDERED("Evaluations With Partial Rendering", false, true, true ),
        RESPONSES_FULLY_RENDERED("Evaluations With Full Rendering", false, true, true ),
        PARTIAL_RENDER_DIFF_TIME("Partial Rendering Diff Time (ms)", true, false, false ),
        PARTIAL_RENDER_UI_COMPRESSION_TIME("Partial Rendering UI Compression Time (ms)", true, false, false ),
        PARTIAL_RENDER_DIFF_MEAN("Mean Partial Rendering Diff Time (ms)", false, true, true ),
        PARTIAL_RENDER_DIFF_MIN("Minimum Partial Rendering Diff Time (ms)", false, true, true ),
        PARTIAL_RENDER_DIFF_MAX("Maximum Partial Rendering Diff Time (ms)", false, true, true ),
        PARTIAL_RENDER_UI_COMPRESSION_MEAN("Mean Partial Rendering UI Compression Time (ms)", false, true, true ),
        PARTIAL_RENDER_UI_COMPRESSION_MIN("Minimum Partial Rendering UI Compression Time (ms)", false, true, true ),
        PARTIAL_RENDER_UI_COMPRESSION_MAX("Maximum Partial Rendering UI Compression Time (ms)", false, true, true ),

        /**
         * The lone semicolon ends the constant list so that new constants can be appended above it
         * without touching a trailing comma.
         */
        ;

        /**
         * Display name and the three visibility flags, fixed per constant.
         */
        private final String columnName;
        private final boolean showInTrace;
        private final boolean showInSummary;
        private final boolean showInDetails;

        /**
         * Flag arguments follow the order trace, summary, details, matching the three boolean
         * columns in each constant above.
         */
        private SailMetricColumn(String columnName, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
            this.columnName = columnName;
            this.showInTrace = showInTrace;
            this.showInSummary = showInSummary;
            this.showInDetails = showInDetails;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public boolean isShownInTrace() {
            return showInTrace;
        }

        @Override
        public boolean isShownInSummary() {
            return showInSummary;
        }

        @Override
        public boolean isShownInDetails() {
            return showInDetails;
        }
    }

    /**
     * The record passed here fixes the identifying column values for the life of this instance.
     */
    SailAggregatedData(SailXrayLoggingData data) {
        this.data = data;
    }


    /**
     * Each layout only sets the base class's monitoring level for the SAIL columns.
     */
    public static class TraceLayout extends AbstractLogLayout {
        /**
         * Each layout hands the full SAIL column set and its monitoring level to the base
         * constructor; these three differ only in that level.
         */
        public TraceLayout() {
            super(SailMetricColumn.values(), MonitoringLevel.TRACE);
        }
    }

    public static class SummaryLayout extends AbstractLogLayout {
        public SummaryLayout() {
            super(SailMetricColumn.values(), MonitoringLevel.SUMMARY);
        }
    }

    public static class DetailsLayout extends AbstractLogLayout {
        public DetailsLayout() {
            super(SailMetricColumn.values(), MonitoringLevel.DETAILS);
        }
    }

    /**
     * Substitutes an empty string for null so optional trace fields stay as empty cells in the
     * line.
     */
    private static void addEmptyIfNull(List<Object> list, Object item) {
        list.add(item == null ? "" : item);
    }

    @Override
    public List<Object> getTraceLine(SailXrayLoggingData loggingData) {
        // Iterates in declaration order, which fixes the position of every field in the trace
        // line.
        final SailMetricColumn[] columnArray = SailMetricColumn.values();
        // Sized for all columns as an upper bound; only trace-visible ones are added.
        List<Object> traceLine = new ArrayList<>(columnArray.length);
        for (SailMetricColumn column : columnArray) {
            // Columns not shown in trace are skipped entirely; a trace-visible column with no case
            // below would add nothing and shift every later field.
            if (column.isShownInTrace()) {
                switch (column) {
                case INTERFACE_TYPE:
                    traceLine.add(loggingData.getInterfaceType());
                    break;
                case RECORD_TYPE:
                    traceLine.add(loggingData.getRecordType());
                    break;
                case RECORD_ID:
                    traceLine.add(loggingData.getRecordId());
                    break;
                case RECORD_DASHBOARD_ID:
                    traceLine.add(loggingData.getRecordDashboardId());
                    break;
                case REPORT_URL_STUB:
                    traceLine.add(loggingData.getReportUrlStub());
                    break;
                case PROCESS_MODEL_ID:
                    traceLine.add(loggingData.getProcessModelId());
                    break;
                case PROCESS_ID:
                    traceLine.add(loggingData.getProcessId());
                    break;
                case TASK_ID:
                    traceLine.add(loggingData.getTaskId());
                    break;
                case INTERNAL_ID:
                    traceLine.add(loggingData.getInternalId());
                    break;
                case USERNAME:
                    // The username is added as-is, so a missing value appears as null rather than
                    // an empty cell.
                    traceLine.add(loggingData.getUser());
                    break;
                case CLIENT:
                    // Client names are written in lower case, for example WEB becomes web.
                    traceLine.add(loggingData.getClient().toString().toLowerCase());
                    break;
                case EVALUATION_TYPE:
                    // Uses the string form of the evaluation type, blanked when null.
                    addEmptyIfNull(traceLine, loggingData.getEvaluationTypeString());
                    break;
                case EVALUATION_TIME:
                    // Total time is added directly, as recordData also uses it without a null
                    // check.
                    traceLine.add(loggingData.getTotalTime());
                    break;
                case CONTEXT_BYTES:
                    addEmptyIfNull(traceLine, loggingData.getContextBytes());
                    break;
                case INTERFACE_BYTES:
                    addEmptyIfNull(traceLine, loggingData.getInterfaceBytes());
                    break;
                case COMPONENT_COUNT:
                    addEmptyIfNull(traceLine, loggingData.getComponentCount());
                    break;
                case UI_STATE_DB_WRITE_TIME:
                    addEmptyIfNull(traceLine, loggingData.getUiStateDatabaseWriteTimeMillis());
                    break;
                case UI_STATE_DB_READ_TIME:
                    addEmptyIfNull(traceLine, loggingData.getUiStateDatabaseReadTimeMillis());
                    break;
                case UI_STATE_COMPRESSION_TIME:
                    addEmptyIfNull(traceLine, loggingData.getUiStateCompressionTimeMillis());
                    break;
                case UI_STATE_ENCRYPTION_TIME:
                    addEmptyIfNull(traceLine, loggingData.getUiStateEncryptionTimeMillis());
                    break;
                case PARTIAL_RENDER_DIFF_TIME:
                    addEmptyIfNull(traceLine, loggingData.getPartialRenderDiffTimeMillis());
                    break;
                case PARTIAL_RENDER_UI_COMPRESSION_TIME:
                    addEmptyIfNull(traceLine, loggingData.getPartialRenderUiCompressionTimeMillis());
                    break;
                // Non-trace columns never reach this switch, because of the isShownInTrace check
                // above.
                default:
                    break;
                }
            }
        }
        // One entry per trace-visible column with a case above, in enum order.
        return traceLine;
    }
}
