/*
 * Collects per-request interface evaluation metrics in one mutable object: an identifying Key
 * (endpoint type plus record, report, process, task or internal ids), user and client, evaluation
 * type, output sizes, and timings for UI state storage, compression, encryption and partial
 * rendering. Request-handling code binds an instance to the current thread with setActive, and
 * deeper code then reports values through the static notify* methods, which write into that bound
 * instance. Each static notify* method except notifyProcessStartFormEndpoint returns early with a
 * debug log when no instance is bound. A second, unrelated thread-local carries an arbitrary
 * object through setLoggingData, getLoggingData and removeLoggingData.
 */
package com.torneno.common.monitoring;

import com.torneno.common.rest.ClientInteractionType;
import com.torneno.common.rest.OfflineFormSubmissionResult;
import com.torneno.common.rest.OfflineRequestType;
import com.torneno.security.auth.UserAgent;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.value.Facade;
import com.torneno.type.value.TvFacade;
import com.google.common.annotations.VisibleForTesting;

import org.apache.log4j.Logger;

public class SailXrayLoggingData extends LoggingData {
    public enum EvaluationType { INITIAL_LOAD, REEVALUATION, SAVE, SUBMISSION }
    enum EndpointType { UNSET, RECORD_DASHBOARD, REPORT_DASHBOARD, START_FORM, TASK_FORM, RELATED_ACTION_START_FORM, RELATED_ACTION_TASK_FORM, INTERNAL };

    private Key identification = new Key();
    private String user = "";
    private UserAgent.Client client = UserAgent.Client.WEB;
    /**
     * Stays REEVALUATION unless notifySubmission, notifySave or notifyInitialLoad runs, so a
     * request nobody classifies is reported as a re-evaluation.
     */
    private EvaluationType evaluationType = EvaluationType.REEVALUATION;
    /**
     * These wrapper fields start as null, meaning "not reported"; their getters return null until
     * the matching notify* method or setter runs.
     */
    private Boolean statefulResponse = null;
    private Integer contextBytes = null;
    private Integer interfaceBytes = null;
    private Integer componentCount = null;
    private Long uiStateDatabaseWriteTimeMillis = null;
    private Long uiStateDatabaseReadTimeMillis = null;
    private Long uiStateCompressionTimeMillis = null;
    private Long uiStateEncryptionTimeMillis = null;
    private OfflineFormSubmissionResult submissionResult = null;
    private ClientInteractionType interactionType = null;
    private OfflineRequestType offlineRequestType = null;
    private Boolean partiallyRendered = null;
    private Long partialRenderDiffTimeMillis = null;
    private Long partialRenderUiCompressionTimeMillis = null;

    private static final Logger LOG = Logger.getLogger(SailXrayLoggingData.class);

    // Per-thread holder for arbitrary logging data
    private static final ThreadLocal<Object> loggingData = new ThreadLocal<Object>() {
        // Returning null matches ThreadLocal's default, so getLoggingData returns null on any
        // thread that has not called setLoggingData.
        @Override
        protected Object initialValue() {
            return null;
        }
    };

    /**
     * The value stays on the thread until removeLoggingData is called; on a pooled thread it is
     * still visible to the next task run there.
     */
    public static void setLoggingData(Object loggingData) {
        SailXrayLoggingData.loggingData.set(loggingData);
    }

    /**
     * T is inferred at the call site, so a wrong type fails with ClassCastException in the
     * caller's assignment rather than here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getLoggingData() {
        return (T) loggingData.get();
    }

    public static void removeLoggingData() {
        loggingData.remove();
    }

    /**
     * Holds the instance that the static notify* methods and setOutputDataCounts write into; it is
     * null until setActive runs on this thread.
     */
    private static ThreadLocal<SailXrayLoggingData> active = new ThreadLocal<SailXrayLoggingData>() {
        @Override
        protected SailXrayLoggingData initialValue() {
            return null;
        }
    };

    /**
     * Must be called on the same thread before any notify* call; the object is shared by
     * reference, so later notifications change the caller's instance directly.
     */
    public static void setActive(SailXrayLoggingData loggingData) {
        active.set(loggingData);
    }

    /**
     * Returns true when nothing is bound, and callers then return without effect; the message is
     * logged only at debug level.
     */
    private static boolean logIfNoActive() {
        if (active.get() == null) {
            LOG.debug(SailXrayLoggingData.class.getName() + ".notify*() called when the current thread has no active SailXrayLoggingData object");
            return true;
        }
        return false;
    }

    /**
     * Each timing notification overwrites rather than adds: notifyStateDatabaseWrite(5L) followed
     * by notifyStateDatabaseWrite(7L) leaves 7.
     */
    public static void notifyStateDatabaseWrite(Long timeInMillis) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setUiStateDatabaseWriteTimeMillis(timeInMillis);
    }

    public static void notifyStateDatabaseRead(Long timeInMillis) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setUiStateDatabaseReadTimeMillis(timeInMillis);
    }

    public static void notifyStateCompressed(Long timeInMillis) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setUiStateCompressionTimeMillis(timeInMillis);
    }

    public static void notifyStateEncrypted(Long timeInMillis) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setUiStateEncryptionTimeMillis(timeInMillis);
    }

    public static void notifyStateStateful(Boolean isStateful) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setStatefulResponse(isStateful);
    }

    /**
     * The evaluation type follows the last notification: notifySubmission then notifySave leaves
     * SAVE.
     */
    public static void notifySubmission() {
        if (logIfNoActive()) {
            return;
        }
        active.get().setEvaluationType(EvaluationType.SUBMISSION);
    }

    public static void notifySave() {
        if (logIfNoActive()) {
            return;
        }
        active.get().setEvaluationType(EvaluationType.SAVE);
    }

    public static void notifyInitialLoad() {
        if (logIfNoActive()) {
            return;
        }
        active.get().setEvaluationType(EvaluationType.INITIAL_LOAD);
    }

    public static void notifyOfflineRequestType(OfflineRequestType requestType) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setOfflineRequestType(requestType);
    }

    public static void notifyOfflineFormSubmission(OfflineFormSubmissionResult offlineResult) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setSubmissionResult(offlineResult);
    }

    /**
     * Marks the request as ACTION_FORM through notifyOfflineRequestType, which repeats the active
     * check, and then records the interaction type.
     */
    public static void notifyOfflineActionCacheInteraction(ClientInteractionType interaction) {
        if (logIfNoActive()) {
            return;
        }
        notifyOfflineRequestType(OfflineRequestType.ACTION_FORM);
        active.get().setInteractionType(interaction);
    }

    public static void notifyPartiallyRendered(Boolean isPartiallyRendered) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setPartiallyRendered(isPartiallyRendered);
    }

    public static void notifyPartialRenderDiff(Long timeInMillis) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setPartialRenderDiffTimeMillis(timeInMillis);
    }

    public static void notifyPartialRenderDiffCompressed(Long timeInMillis) {
        if (logIfNoActive()) {
            return;
        }
        active.get().setPartialRenderUiCompressionTimeMillis(timeInMillis);
    }

    /**
     * Returns the live Key rather than a copy, so later notify calls on this instance change it.
     */
    Key getKey() {
        return identification;
    }
    /**
     * These getters delegate to the Key, which holds the endpoint identification.
     */
    public EndpointType getEndpointType() { return identification.getEndpointType(); }
    public String getInterfaceType() { return identification.getInterfaceType(); }
    public String getRecordType() { return identification.getRecordType(); }
    public String getRecordId() { return identification.getRecordId(); }
    public String getRecordDashboardId() { return identification.getRecordDashboardId(); }
    public String getReportUrlStub() { return identification.getReportUrlStub(); }
    public String getProcessModelId() { return identification.getProcessModelId(); }
    public String getProcessId() { return identification.getProcessId(); }
    public String getTaskId() { return identification.getTaskId(); }
    public String getInternalId() { return identification.getInternalId(); }
    public String getUser() { return user; }
    public UserAgent.Client getClient() { return client; }
    public EvaluationType getEvaluationType() { return evaluationType; }

    /**
     * Maps each constant to a lowercase label for log output; the null default is reached only by
     * a constant that has no case here.
     */
    public String getEvaluationTypeString() {
        switch (evaluationType) {
            case INITIAL_LOAD:
                return "initial load";
            case REEVALUATION:
                return "re-evaluation";
            case SAVE:
                return "save";
            case SUBMISSION:
                return "submission";
            default:
                return null;
        }
    }

    public Long getUiStateDatabaseWriteTimeMillis() { return uiStateDatabaseWriteTimeMillis; }
    public Long getUiStateDatabaseReadTimeMillis() { return uiStateDatabaseReadTimeMillis; }
    public Boolean getStatefulResponse() { return statefulResponse; }
    public Integer getContextBytes() { return contextBytes; }
    public Integer getInterfaceBytes() { return interfaceBytes; }
    public Integer getComponentCount() { return componentCount; }
    public OfflineFormSubmissionResult getSubmissionResult() { return submissionResult; }
    public void setSubmissionResult(OfflineFormSubmissionResult submissionResult) { this.submissionResult = submissionResult;}
    public ClientInteractionType getInteractionType() { return interactionType; }
    public void setInteractionType(ClientInteractionType interactionType) { this.interactionType = interactionType; }
    public OfflineRequestType getOfflineRequestType() { return offlineRequestType; }
    public void setOfflineRequestType(OfflineRequestType offlineRequestType) { this.offlineRequestType = offlineRequestType; }

    /**
     * Sets user and client together; nothing rejects null here, so a null argument replaces the ""
     * or WEB default.
     */
    public void setClientData(String user, UserAgent.Client client) {
        this.user = user;
        this.client = client;
    }

    /**
     * Public because the static notify methods and callers outside tests use it.
     */
    @VisibleForTesting
    public void setEvaluationType(EvaluationType evaluationType) {
        this.evaluationType = evaluationType;
    }

    public void setUiStateDatabaseWriteTimeMillis(Long uiStateDatabaseWriteTimeMillis) {
        this.uiStateDatabaseWriteTimeMillis = uiStateDatabaseWriteTimeMillis;
    }

    public void setUiStateDatabaseReadTimeMillis(Long uiStateDatabaseReadTimeMillis) {
        this.uiStateDatabaseReadTimeMillis = uiStateDatabaseReadTimeMillis;
    }

    public Long getUiStateCompressionTimeMillis() { return uiStateCompressionTimeMillis; }

    public void setUiStateCompressionTimeMillis(Long uiStateCompressionTimeMillis) { this.uiStateCompressionTimeMillis = uiStateCompressionTimeMillis; }

    public Long getUiStateEncryptionTimeMillis() { return uiStateEncryptionTimeMillis; }

    public void setUiStateEncryptionTimeMillis(Long uiStateEncryptionTimeMillis) { this.uiStateEncryptionTimeMillis = uiStateEncryptionTimeMillis; }

    public void setStatefulResponse(Boolean statefulResponse) {
        this.statefulResponse = statefulResponse;
    }

    public void setContextBytes(Integer contextBytes) {
        this.contextBytes = contextBytes;
    }

    public void setInterfaceBytes(Integer interfaceBytes) {
        this.interfaceBytes = interfaceBytes;
    }

    public void setComponentCount(Integer componentCount) {
        this.componentCount = componentCount;
    }

    public Boolean getPartiallyRendered() { return partiallyRendered; }

    public void setPartiallyRendered(Boolean partiallyRendered) {
        this.partiallyRendered = partiallyRendered;
    }

    public Long getPartialRenderDiffTimeMillis() { return partialRenderDiffTimeMillis; }

    public void setPartialRenderDiffTimeMillis(Long partialRenderDiffTimeMillis) {
        this.partialRenderDiffTimeMillis = partialRenderDiffTimeMillis;
    }

    public Long getPartialRenderUiCompressionTimeMillis() { return partialRenderUiCompressionTimeMillis; }

    public void setPartialRenderUiCompressionTimeMillis(Long partialRenderUiCompressionTimeMillis) {
        this.partialRenderUiCompressionTimeMillis = partialRenderUiCompressionTimeMillis;
    }

    /**
     * Each identification call sets a new endpoint type but clears no other Key field:
     * notifyRecordDashboard("rt","r1","d1") then notifyReportDashboard("s") gives REPORT_DASHBOARD
     * while recordType stays "rt".
     */
    public void notifyRecordDashboard(String recordType, String recordId, String recordDashboardId) {
        identification.setRecordDashboardId(recordType, recordId, recordDashboardId);
    }

    public void notifyReportDashboard(String reportUrlStub) {
        identification.setReportDashboardId(reportUrlStub);
    }

    public void notifyProcessStartForm(String processModelId) {
        identification.setProcessStartFormId(processModelId);
    }

    /**
     * Requires an active instance: unlike the other static notify methods it makes no active
     * check, so with nothing bound active.get() is null and the call throws NullPointerException.
     */
    @VisibleForTesting
    public static void notifyProcessStartFormEndpoint(String processModelId) {
        active.get().identification.setProcessStartFormId(processModelId);
    }

    public void notifyTaskForm(String processId, String taskId) {
        identification.setTaskFormId(processId, taskId);
    }

    /**
     * Nulls become "" because Key.setRelatedActionId calls processId.isEmpty(), and Key's equals
     * and hashCode dereference every field.
     */
    public void notifyRelatedAction(String processModelId, String processId, String recordType) {
        identification.setRelatedActionId(processModelId == null ? "" : processModelId,
                                          processId == null ? "" : processId,
                                          recordType == null ? "" : recordType);
    }

    public void notifyInternal(String internalId) {
        identification.setInternalId(internalId);
    }

    /**
     * Does nothing, without logging, when no instance is active. Context size is the character
     * count of the context value's toString(): a value printing as "abcd" gives 4. When the value
     * has no context entry, or that entry is null, contextBytes keeps its earlier value.
     */
    public static void setOutputDataCounts(TypeService ts, TypedValue tv, int componentCount, int bytes) {
        SailXrayLoggingData loggingData = active.get();
        if (loggingData != null) {
            loggingData.setInterfaceBytes(bytes);
            loggingData.setComponentCount(componentCount);
            Facade<TypedValue> facade = TvFacade.create(tv, ts);
            TypedValue context = facade.valAt("context").value();
            if (context != null && context.getValue() != null) {
                loggingData.setContextBytes(context.getValue().toString().length());
            }
        }
    }

    /**
     * Groups the identification fields. equals and hashCode let it act as a map key for grouping
     * requests by endpoint, and hashCode caches its first result, so a key should be fully set
     * before it is hashed.
     */
    static class Key {

        private EndpointType endpointType = EndpointType.UNSET;
        private String  recordType = "";
        private String  recordId = "";
        private String  recordDashboardId = "";
        private String  reportUrlStub = "";
        private String  processModelId = "";
        private String  processId = "";
        private String  taskId = "";
        private String  internalId = "";
        /**
         * Null until hashCode first runs and then never reset; none of the setters below clears
         * it.
         */
        private Integer hashCode = null;

        EndpointType getEndpointType() { return endpointType; }

        /**
         * The default case returns the same label as UNSET, for any constant that has no case.
         */
        String getInterfaceType() {
            switch(endpointType) {
                case UNSET:
                    return "uninitialized";
                case RECORD_DASHBOARD:
                    return "record dashboard";
                case REPORT_DASHBOARD:
                    return "report dashboard";
                case START_FORM:
                    return "start form";
                case TASK_FORM:
                    return "task form";
                case RELATED_ACTION_START_FORM:
                    return "related action (process start)";
                case RELATED_ACTION_TASK_FORM:
                    return "related action (quick task)";
                case INTERNAL:
                    return "internal";
                default:
                    return "uninitialized";
            }
        }

        String getRecordType() { return recordType; }
        String getRecordId() { return recordId; }
        String getRecordDashboardId() { return recordDashboardId; }
        String getReportUrlStub() { return reportUrlStub; }
        String getProcessModelId() { return processModelId; }
        String getProcessId() { return processId; }
        String getTaskId() { return taskId; }
        String getInternalId() { return internalId; }

        void setRecordDashboardId(String recordType, String recordId, String recordDashboardId) {
            endpointType = EndpointType.RECORD_DASHBOARD;
            this.recordType = recordType;
            this.recordId = recordId;
            this.recordDashboardId = recordDashboardId;
        }
        void setReportDashboardId(String reportUrlStub) {
            endpointType = EndpointType.REPORT_DASHBOARD;
            this.reportUrlStub = reportUrlStub;
        }

        void setProcessStartFormId(String processModelId) {
            endpointType = EndpointType.START_FORM;
            this.processModelId = processModelId;
        }

        void setTaskFormId(String processId, String taskId) {
            endpointType = EndpointType.TASK_FORM;
            this.processId = processId;
            this.taskId = taskId;
        }

        /**
         * The endpoint type depends only on processId: ("pm1", "", "rt") gives
         * RELATED_ACTION_START_FORM, and ("pm1", "p7", "rt") gives RELATED_ACTION_TASK_FORM. The
         * argument must be non-null because isEmpty() is called on it.
         */
        void setRelatedActionId(String processModelId, String processId, String recordType) {
            if (processId.isEmpty()) {
                endpointType = EndpointType.RELATED_ACTION_START_FORM;
            } else {
                endpointType = EndpointType.RELATED_ACTION_TASK_FORM;
            }
            this.processModelId = processModelId;
            this.processId = processId;
            this.recordType = recordType;
        }

        void setInternalId(String internalId) {
            endpointType = EndpointType.INTERNAL;
            this.internalId = internalId;
        }

        /**
         * Combines the fields in a fixed order with multiplier 11, matching the fields compared in
         * equals, and stores the result in the cache so later calls skip the arithmetic.
         */
        @Override
        public int hashCode() {
            if (hashCode == null) {
                hashCode = endpointType.hashCode();
                hashCode = 11*hashCode + recordType.hashCode();
                hashCode = 11*hashCode + recordId.hashCode();
                hashCode = 11*hashCode + recordDashboardId.hashCode();
                hashCode = 11*hashCode + reportUrlStub.hashCode();
                hashCode = 11*hashCode + processModelId.hashCode();
                hashCode = 11*hashCode + processId.hashCode();
                hashCode = 11*hashCode + taskId.hashCode();
                hashCode = 11*hashCode + internalId.hashCode();
            }

            return hashCode;
        }

        /**
         * Compares all nine fields with equals(). It assumes they are non-null and does not
         * compare cached hash codes.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }

            Key other = (Key) o;

            return endpointType.equals(other.endpointType) && recordType.equals(other.recordType) &&
                   recordId.equals(other.recordId) && recordDashboardId.equals(other.recordDashboardId) &&
                   reportUrlStub.equals(other.reportUrlStub) && processModelId.equals(other.processModelId) &&
                   processId.equals(other.processId) && taskId.equals(other.taskId) &&
                   internalId.equals(other.internalId);
        }

        /**
         * Lists every identification field, including those left at "" for other endpoint types.
         */
        @Override
        public String toString() {
            return "SailXrayLoggingData ID: [" +
                   "endpointType: " + endpointType + "; " +
                   "recordType: " + recordType + "; " +
                   "recordId: " + recordId + "; " +
                   "recordDashboardId: " + recordDashboardId + "; " +
                   "reportUrlStub: " + reportUrlStub + "; " +
                   "processModelId: " + processModelId + "; " +
                   "processId: " + processId + "; " +
                   "taskId: " + taskId + "; " +
                   "internalId: " + internalId + "]";
        }
    }
}
