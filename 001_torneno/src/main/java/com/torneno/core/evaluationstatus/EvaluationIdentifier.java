/*
 * Immutable value naming what an evaluation is running: an EvaluationType plus whichever of the
 * object UUID, record instance and view stub, process and task IDs, or portal name apply to that
 * type, with the rest left null. Every factory is private, so the package-private from is the only
 * way to build one. It switches on the SailEndpointData endpoint type, picks the matching factory
 * and copies only the getters that type uses. A null input or an endpoint type without a case
 * yields an OTHER identifier, so from never returns null.
 */
package com.torneno.core.evaluationstatus;

/**
 * Identifiers for an evaluation.
 */
public final class EvaluationIdentifier {
  private final EvaluationType evaluationType;
  /**
   * Holds a different kind of UUID per type, as from fills it: record type UUID for record views
   * and lists, otherwise a report, process model, web API, message executor or expression UUID. It
   * is null for the designer, process node, async and other types.
   */
  private final String objectUuid;

  /**
   * Set only for RECORD_VIEW, where it holds the endpoint's record dashboard ID.
   */
  private final String recordViewStub;
  private final String recordInstanceId;

  /**
   * Process and task IDs are set only by the four form and related-action factories; every other
   * type leaves them null.
   */
  private final String processId;
  private final String taskId;

  /**
   * Set only for PORTALS_WEB_API.
   */
  private final String portalName;

  /**
   * Leaves every secondary ID null; used by the factories that need at most one UUID.
   */
  private EvaluationIdentifier(EvaluationType evaluationType, String objectUuid) {
    this(evaluationType, objectUuid, null, null, null, null, null);
  }

  private EvaluationIdentifier(EvaluationType evaluationType, String objectUuid, String portalName) {
    this(evaluationType, objectUuid, null, null, null, null, portalName);
  }

  /**
   * The parameter order puts recordInstanceId before recordViewStub, the reverse of the field
   * order, so positional calls must follow this signature and not the field list.
   */
  private EvaluationIdentifier(EvaluationType evaluationType, String objectUuid, String recordInstanceId, String recordViewStub, String processId,
      String taskId, String portalName) {
    this.evaluationType = evaluationType;
    this.objectUuid = objectUuid;
    this.recordViewStub = recordViewStub;
    this.recordInstanceId = recordInstanceId;
    this.processId = processId;
    this.taskId = taskId;
    this.portalName = portalName;
  }

  public EvaluationType getEvaluationType() {
    return evaluationType;
  }

  public String getRecordViewStub() {
    return recordViewStub;
  }

  public String getRecordInstanceId() {
    return recordInstanceId;
  }

  public String getProcessId() {
    return processId;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getObjectUuid() {
    return objectUuid;
  }

  public String getPortalName() {
    return portalName;
  }

  /**
   * The dashboard ID passed as stubViewId lands in recordViewStub, and the record type UUID
   * becomes objectUuid.
   */
  private static EvaluationIdentifier forRecordView(String recordTypeUuid, String recordInstanceId, String stubViewId) {
    return new EvaluationIdentifier(EvaluationType.RECORD_VIEW, recordTypeUuid, recordInstanceId, stubViewId, null, null, null);
  }

  private static EvaluationIdentifier forReport(String reportUuid) {
    return new EvaluationIdentifier(EvaluationType.REPORT, reportUuid);
  }

  /**
   * This and the next three factories store the same three values and differ only in the
   * EvaluationType they set.
   */
  private static EvaluationIdentifier forStartForm(String processModelUuid, String processId, String taskId) {
    return new EvaluationIdentifier(EvaluationType.START_FORM, processModelUuid, null, null, processId, taskId, null);
  }

  private static EvaluationIdentifier forTaskForm(String processModelUuid, String processId, String taskId) {
    return new EvaluationIdentifier(EvaluationType.TASK_FORM, processModelUuid, null, null, processId, taskId, null);
  }

  private static EvaluationIdentifier forRelatedAction(String processModelUuid, String processId, String taskId) {
    return new EvaluationIdentifier(EvaluationType.RELATED_ACTION, processModelUuid, null, null, processId, taskId, null);
  }

  private static EvaluationIdentifier forQuickTask(String processModelUuid, String processId, String taskId) {
    return new EvaluationIdentifier(EvaluationType.QUICK_TASK, processModelUuid, null, null, processId, taskId, null);
  }

  private static EvaluationIdentifier forProcessNode() {
    return new EvaluationIdentifier(EvaluationType.PROCESS_NODE, null);
  }

  private static EvaluationIdentifier forWebApi(String webApiUuid) {
    return new EvaluationIdentifier(EvaluationType.WEB_API, webApiUuid);
  }

  private static EvaluationIdentifier forInterfaceDesigner() {
    return new EvaluationIdentifier(EvaluationType.INTERFACE_DESIGNER, null);
  }

  private static EvaluationIdentifier forExpressionRuleDesigner() {
    return new EvaluationIdentifier(EvaluationType.EXPRESSION_RULE_DESIGNER, null);
  }

  // Covers designers other than the Interface and Expression Rule Designers, which have their own types.
  private static EvaluationIdentifier forDesigner() {
    return new EvaluationIdentifier(EvaluationType.DESIGNER, null);
  }

  private static EvaluationIdentifier forRecordList(String recordTypeUuid) {
    return new EvaluationIdentifier(EvaluationType.RECORD_LIST, recordTypeUuid);
  }

  private static EvaluationIdentifier forSyncedExpressionBackedRecords(String expressionUuid) {
    return new EvaluationIdentifier(EvaluationType.SYNCED_EXPRESSION_BACKED_RECORDS, expressionUuid);
  }

  /**
   * Stores the given UUID unchanged; from passes the endpoint's expression UUID here, and the enum
   * records its kind as INTERFACE.
   */
  private static EvaluationIdentifier forPortals(String objectUuid) {
    return new EvaluationIdentifier(EvaluationType.PORTALS, objectUuid);
  }

  private static EvaluationIdentifier forPortalsWebApi(String webApiUuid, String portalName) {
    return new EvaluationIdentifier(EvaluationType.PORTALS_WEB_API, webApiUuid, portalName);
  }

  private static EvaluationIdentifier forAsyncEvaluation() {
    return new EvaluationIdentifier(EvaluationType.ASYNC_EVALUATION, null);
  }

  private static EvaluationIdentifier forMessageExecutor(String msgExecUuid) {
    return new EvaluationIdentifier(EvaluationType.MESSAGE_EXECUTOR, msgExecUuid);
  }

  private static EvaluationIdentifier forOther() {
    return new EvaluationIdentifier(EvaluationType.OTHER, null);
  }

  private static EvaluationIdentifier forInterfaceSitePage(String interfaceUuid) {
    return new EvaluationIdentifier(EvaluationType.INTERFACE_SITE_PAGE, interfaceUuid);
  }

  /**
   * Build an EvaluationIdentifier from the input SailEndpointData, delegating to the appropriate static method based on the endpoint data's EndpointType
   */
  static EvaluationIdentifier from(SailEndpointData sailEndpointData) {
    if (sailEndpointData != null) {
      switch (sailEndpointData.getEndpointType()) {
        case RECORD_DASHBOARD:
          return forRecordView(sailEndpointData.getRecordTypeUuid(), sailEndpointData.getRecordInstanceId(), sailEndpointData.getRecordDashboardId());
        case REPORT_DASHBOARD:
          return forReport(sailEndpointData.getReportUuid());
        case TASK_FORM:
          return forTaskForm(sailEndpointData.getProcessModelUuid(), sailEndpointData.getProcessId(), sailEndpointData.getTaskId());
        case RELATED_ACTION_TASK_FORM:
          return forQuickTask(sailEndpointData.getProcessModelUuid(), sailEndpointData.getProcessId(), sailEndpointData.getTaskId());
        case START_FORM:
          return forStartForm(sailEndpointData.getProcessModelUuid(), sailEndpointData.getProcessId(), sailEndpointData.getTaskId());
        case RELATED_ACTION_START_FORM:
          return forRelatedAction(sailEndpointData.getProcessModelUuid(), sailEndpointData.getProcessId(), sailEndpointData.getTaskId());
        case WEB_API:
          return forWebApi(sailEndpointData.getWebApiUuid());
        case PROCESS_NODE:
          return forProcessNode();
        case INTERFACE_DESIGNER:
          return forInterfaceDesigner();
        case EXPRESSION_RULE_DESIGNER:
          return forExpressionRuleDesigner();
        case DESIGNER:
          return forDesigner();
        case RECORD_LIST:
          return forRecordList(sailEndpointData.getRecordTypeUuid());
        case SYNCED_EXPRESSION_BACKED_RECORDS:
          return forSyncedExpressionBackedRecords(sailEndpointData.getExpressionUuid());
        case PORTALS:
          // PORTALS and INTERFACE_SITE_PAGE, like synced expression-backed records, read the
          // expression UUID rather than a dedicated getter.
          return forPortals(sailEndpointData.getExpressionUuid());
        case PORTALS_WEB_API:
          return forPortalsWebApi(sailEndpointData.getWebApiUuid(), sailEndpointData.getPortalName());
        case ASYNC_EVALUATION:
          return forAsyncEvaluation();
        case MESSAGE_EXECUTOR:
          return forMessageExecutor(sailEndpointData.getMessageExecutorUuid());
        case INTERFACE_SITE_PAGE:
          return forInterfaceSitePage(sailEndpointData.getExpressionUuid());
        // Endpoint types without a case here fall through to the OTHER identifier below.
        default:
          break;
      }
    }
    return forOther();
  }
}
