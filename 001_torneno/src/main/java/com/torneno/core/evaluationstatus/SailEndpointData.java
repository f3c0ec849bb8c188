package com.torneno.core.evaluationstatus;

/**
 * Implementations must supply only the endpoint type; every identifier getter defaults to null, so
 * an implementation overrides just the identifiers that apply to its endpoint.
 */
public interface SailEndpointData {
  enum EndpointType {
    /**
     * Default/unset endpoint type.
     */
    UNSET,
    /**
     * Record dashboard
     */
    RECORD_DASHBOARD,
    /**
     * Report dashboard
     */
    REPORT_DASHBOARD,
    /**
     * Process start form
     */
    START_FORM,
    /**
     * Process task form
     */
    TASK_FORM,
    /**
     * Start form for a related action.
     */
    RELATED_ACTION_START_FORM,
    /**
     * Task form for a related action.
     */
    RELATED_ACTION_TASK_FORM,
    /**
     * Web API evaluation.
     */
    WEB_API,
    /**
     * Any evaluation that was initiated by Interface Designer
     */
    INTERFACE_DESIGNER,
    /**
     * Any evaluation that was initiated by Expression Rule Designer
     */
    EXPRESSION_RULE_DESIGNER,
    /**
     * Has no doc of its own, unlike its neighbours; its meaning comes only from the code that sets
     * it.
     */
    DESIGNER,
    /**
     * Evaluation within a process node.
     */
    PROCESS_NODE,
    /**
     * Record list
     */
    RECORD_LIST,
    /**
     * Synced expression-backed records.
     */
    SYNCED_EXPRESSION_BACKED_RECORDS,
    /**
     * A SAIL component in a portal
     */
    PORTALS, PORTALS_WEB_API,
    /**
     * Expression evaluated asynchronously.
     */
    ASYNC_EVALUATION,
    /**
     * An expression evaluated in a message executor.
     */
    MESSAGE_EXECUTOR,
    INTERFACE_SITE_PAGE
  }

  /**
   * The only abstract method here, so it is the one value every implementation must supply.
   */
  EndpointType getEndpointType();

  /**
   * In all the getters below, null means the identifier does not apply to this endpoint.
   */
  default String getRecordTypeId() {
    return null;
  }

  default String getRecordInstanceId() {
    return null;
  }

  default String getRecordTypeUuid() {
    return null;
  }

  default String getRecordDashboardId() {
    return null;
  }

  default String getReportUuid() {
    return null;
  }

  default String getProcessModelUuid() {
    return null;
  }

  default String getProcessId() {
    return null;
  }

  default String getTaskId() {
    return null;
  }

  default String getWebApiUuid() {
    return null;
  }

  default String getExpressionUuid() {
    return null;
  }

  default String getPortalName() {
    return null;
  }

  default String getMessageExecutorUuid() {
    return null;
  }
}
