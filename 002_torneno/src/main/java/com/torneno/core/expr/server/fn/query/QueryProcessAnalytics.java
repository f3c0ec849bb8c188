/*
 * Implements the queryprocessanalytics expression function. It reads a report id, four context
 * arguments and a query from the argument values, then loads the process report. It fills in the
 * report's context, filters, paging and sort from those arguments, runs the report through
 * OceanService and returns the rows as a PortalReportDataSubset value. eval0 looks up the services
 * and delegates to executeQuery, which parses and validates the query before fetching the report,
 * sets the context before the filters, and applies paging last before running. Failures are logged
 * and turned into a data subset that carries an error message, plus the report's name and
 * description once the report has been loaded.
 */
package com.torneno.core.expr.server.fn.query;

import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.a.InternalFunction;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.system.PortalReportDataSubset;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryProcessAnalytics extends InternalFunction {

  final static Logger LOG = Logger.getLogger(QueryProcessAnalytics.class);

  public static final String FN_NAME = "queryprocessanalytics";

  private static final long serialVersionUID = 1;

  /**
   * The constant names are used as the keys of each column-config dictionary built by
   * QueryProcessAnalyticsBridge, so renaming a constant changes the keys callers receive.
   */
  protected enum PortalReportColumnConfigProperty {
    label, field, drilldownField, configuredFormatting, configuredDrilldown
  }

  /**
   * executeQuery reads each argument at the ordinal of its Keywords constant, so the order of
   * those constants fixes the argument positions.
   */
  public QueryProcessAnalytics() {
    setKeywords(Keywords.getKeywords());
  }

  @Override
  public Value eval0(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    Value vPortalReport = null;
    ServiceContext serviceContext = context.getServiceContext();
    try {
      // executeAnalyticsReport later casts this service to OceanService again to call
      // getOceanReportPage. A service of another type fails here, and the catch below turns that
      // into the generic error.
      OceanService pas = (OceanService) ServiceLocator.getProcessAnalyticsService2(serviceContext);
      TypeService ts = ServiceLocator.getTypeService(serviceContext);
      ContentService cs = ServiceLocator.getContentService(serviceContext);
      vPortalReport = executeQuery(serviceContext, pas, ts, cs, values);
    } catch (Throwable e) {
      LOG.error(e.getLocalizedMessage(), e);
      vPortalReport = buildReportDataSubsetForError(null,
          ErrorCode.QPA_GENERIC_ERROR.getMessageWithCode(new LocaleFormatter(context.getLocale()))).toCoreValue();
    }
    return vPortalReport;
  }

  /**
   * Contains the primary logic for this function, for easier testing
   */
  @VisibleForTesting
  Value executeQuery(ServiceContext serviceContext, OceanService pas, TypeService ts, ContentService cs, Value[] values)
      throws ScriptException {

    // The start time is taken before the arguments are read, so the logged execution time covers
    // the whole function, including building the result.
    Long functionStartTime = System.currentTimeMillis();
    Value vPortalReport = null;
    ProcessReport report = null;
    Value vReportId = getFunctionParameter(values, Keywords.report.ordinal());
    Value vGroupContext = getFunctionParameter(values, Keywords.contextGroups.ordinal());
    Value vUserContext = getFunctionParameter(values, Keywords.contextUsers.ordinal());
    Value vProcessModelContext = getFunctionParameter(values, Keywords.contextProcessModels.ordinal());
    Value vProcessContext = getFunctionParameter(values, Keywords.contextProcessIds.ordinal());
    Value vQquery = getFunctionParameter(values, Keywords.query.ordinal());
    try {
      // The query is converted and all parameters are validated before any service call. report
      // stays null until getReportFromAnalytics returns, so an error up to that point produces an
      // error subset with no name or description.
      TypedValueQuery query = getQueryFromValue(ts, vQquery);
      QueryProcessAnalyticsValidator.validateFunctionParameters(vReportId, vGroupContext, vUserContext, vProcessContext, vProcessModelContext, query);
      report = getReportFromAnalytics(serviceContext, pas, cs, vReportId);
      // The context must be set before the filters, since all of them are written into the same
      // ReportData.
      validateAndSetReportContext(serviceContext, report, vGroupContext, vUserContext, vProcessContext,
          vProcessModelContext);
      QueryProcessAnalyticsBridge bridge = new QueryProcessAnalyticsBridge(ts, report);
      QueryProcessAnalyticsValidator.validateAndSetReportFiltersFromQuery(bridge, report, query);

      // Paging writes the start index, batch size and sort into the ReportData that OceanService
      // then runs, so it must come after the filters and before execution.
      boolean totalCountOnly = validateAndSetPagingInfo(report.getData(), query);
      ReportResultPageRows rrp = executeAnalyticsReport(pas, report);
      vPortalReport = buildReportDataSubset(serviceContext, bridge, report, rrp, totalCountOnly).toCoreValue();
      
      Long functionEndTime = System.currentTimeMillis();
      QueryProcessAnalyticsValidator.logExecutionTime(functionStartTime, functionEndTime, rrp);
    } catch (AppianException e) {
      LOG.error(e.getLocalizedMessageWithErrorCode(serviceContext.getLocale()), e);
      vPortalReport = buildReportDataSubsetForError(report, e.getLocalizedMessageWithErrorCode(serviceContext.getLocale())).toCoreValue();
    } catch (AppianRuntimeException e) {
      LOG.error(e.getLocalizedMessageWithErrorCode(serviceContext.getLocale()), e);
      vPortalReport = buildReportDataSubsetForError(report, e.getLocalizedMessageWithErrorCode(serviceContext.getLocale())).toCoreValue();
    }
    return vPortalReport;
  }

  /**
   * Converts TypedValue query parameter to TypedValueQuery
   */
  protected TypedValueQuery getQueryFromValue(TypeService ts, Value vQuery) throws AppianException {
    // Any JAXB conversion failure is reported as the generic error code.
    TypedValue tvQuery = (TypedValue) API.valueToTypedValue(vQuery);
    TypedValueQuery query = null;
    try {
      query = JaxbConverter.toObject(tvQuery, TypedValueQuery.class, ts);
    } catch (JaxbConversionException e) {
      throw new AppianException(ErrorCode.QPA_GENERIC_ERROR);
    }
    return query;
  }

  /**
   * Get the specific report object and all its definitions, such as filters and columns
   */
  protected static ProcessReport getReportFromAnalytics(ServiceContext serviceContext, ProcessAnalyticsService pas,
      ContentService cs, Value vReportId) throws AppianException {
    long reportIdValue = 0;
    ProcessReport report;
    try {
      // A null cast result is reported with the same invalid-id error as a failed cast.
      Integer reportId = Type.INTEGER.castStorage(vReportId, serviceContext);
      if (reportId == null) {
        throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, vReportId.toString());
      }
      reportIdValue = reportId;
    } catch (InvalidTypeException e) {
      throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, vReportId.toString());
    }
    try {
      // A privilege failure is reported as an invalid report id. Any other failure leaves report
      // null and falls through to checkValidReportOnError.
      report = pas.getProcessReport(reportIdValue);
    } catch (PrivilegeException e) {
      throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, String.valueOf(reportIdValue));
    } catch (Exception e) {
      report = null;
    }
    // When the report or its data is missing, checkValidReportOnError receives the id. If that
    // call returns normally, the report is returned as it is, possibly null.
    if (report == null || report.getData() == null) {
      QueryProcessAnalyticsValidator.checkValidReportOnError(cs, reportIdValue);
    }
    return report;
  }

  /**
   * Runs the Analytics report and checks for timeouts
   */
  protected ReportResultPageRows executeAnalyticsReport(ProcessAnalyticsService pas, ProcessReport report)
      throws AppianException {
    ReportResultPageRows rrp = null;
    // The second argument is always true. When the page says the maximum report time was exceeded,
    // the total and maximum times are truncated to int for the QPA_TIMEOUT message. A null page is
    // returned unchanged, and buildReportDataSubset later replaces it with an empty one.
    rrp = ((OceanService) pas).getOceanReportPage(report.getData(), true);
    if (rrp != null && rrp.isMaximumReportTimeExceeded()) {
      throw new AppianException(ErrorCode.QPA_TIMEOUT, String.valueOf((int) rrp.getPerformanceMetrics().getTotalTime()),
          String.valueOf((int) rrp.getPerformanceMetrics().getMaximumReportTime()));
    }
    return rrp;
  }

  /**
   * Builds the report error message for function result
   */
  protected PortalReportDataSubset buildReportDataSubsetForError(ProcessReport report, String errorMsg) {
    // With a loaded report the error subset carries its display name and description; otherwise
    // both are null.
    if (report != null) {
      return new PortalReportDataSubset(report.getDisplay().getName(), report.getDisplay().getDescription(), errorMsg);
    } else {
      return new PortalReportDataSubset(null, null, errorMsg);
    }
  }

  /**
   * Builds the function value result for PortalReport data
   */
  protected PortalReportDataSubset buildReportDataSubset(ServiceContext serviceContext, QueryProcessAnalyticsBridge bridge,
      ProcessReport report, ReportResultPageRows rrp, boolean totalCountOnly) {
    // A null page is replaced by an empty ReportResultPageRows, so the bridge always has a page to
    // convert.
    if (rrp == null) {
      rrp = new ReportResultPageRows();
    }
    // For a count-only query the report ran with a batch of 1. The batch size is set back to 0 and
    // the rows are dropped, so only rrp's total count reaches the subset.
    if(totalCountOnly) {
      report.getData().setBatchSize(0);
      rrp.setResults(null); // Only the total count is returned
    }
    return (PortalReportDataSubset) bridge.reportResultToDataSubset(new TypedValueQueryValidator(serviceContext), report.getData(), rrp);
  }

  /**
   * Group context is required. throwMissingContextException always throws, so the cast below only
   * runs on a non-null value. The other three context arguments are accepted but not read.
   */
  private void validateAndSetReportContextGroup(ServiceContext serviceContext, ProcessReport report, Value vGroupContext,
      Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
    ReportData reportData = report.getData();
    if (isValueNull(vGroupContext)) {
      throwMissingContextException(report, Keywords.contextGroups.name());
    }
    Integer[] gContexts = (Integer[]) castContextValue(serviceContext, vGroupContext, Type.LIST_OF_INTEGER, Keywords.contextGroups.name());
    setReportContext(reportData, gContexts, ObjectTypeMapping.TYPE_GROUP);
  }

  /**
   * Process id context is required, and its values are cast to integers and stored as process
   * objects.
   */
  private void validateAndSetReportContextProcess(ServiceContext serviceContext, ProcessReport report, Value vGroupContext,
      Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
    ReportData reportData = report.getData();
    if (isValueNull(vProcessContext)) {
      throwMissingContextException(report, Keywords.contextProcessIds.name());
    }
    Integer[] pContexts = (Integer[]) castContextValue(serviceContext, vProcessContext, Type.LIST_OF_INTEGER,
        Keywords.contextProcessIds.name());
    setReportContext(reportData, pContexts, ObjectTypeMapping.TYPE_BPM_PROCESS);
  }

  /**
   * Process model context is required, and its values are cast to integers and stored as process
   * model objects.
   */
  private void validateAndSetReportContextProcessModel(ServiceContext serviceContext, ProcessReport report,
      Value vGroupContext, Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
    ReportData reportData = report.getData();
    if (isValueNull(vProcessModelContext)) {
      throwMissingContextException(report, Keywords.contextProcessModels.name());
    }
    Integer[] pmContexts = (Integer[]) castContextValue(serviceContext, vProcessModelContext, Type.LIST_OF_INTEGER,
        Keywords.contextProcessModels.name());
    setReportContext(reportData, pmContexts, ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
  }

  private void validateAndSetReportContextUser(ServiceContext serviceContext, ProcessReport report, Value vGroupContext,
      Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
    ReportData reportData = report.getData();
    if (isValueNull(vUserContext)) {
      // If context is omitted, default to calling user.
      vUserContext = Type.STRING.listOf().valueOf(new String[] {serviceContext.getName()});
    }
    // Each non-null user entry becomes a user LocalObject keyed by its name string.
    String[] uContexts = (String[]) castContextValue(serviceContext, vUserContext, Type.LIST_OF_STRING, Keywords.contextUsers.name());
    setReportContext(reportData, uContexts, ObjectTypeMapping.TYPE_USER);
  }

  /**
   * Validate that the report context is defined and correctly typed
   */
  protected void validateAndSetReportContext(ServiceContext serviceContext, ProcessReport report, Value vGroupContext,
      Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
    ReportData reportData = report.getData();
    // The integer context type decides which argument must supply the context: 5, 6, 7, 8 and 10
    // read users, 1 and 2 process models, 3 and 4 process ids, and 9 and 11 groups. Type 0 rejects
    // any supplied context, and any other value is reported as unsupported. For the non-zero types
    // only the matching argument is read, and other supplied contexts are ignored.
    switch (reportData.getContextType()) {
    case 5:
    case 6:
    case 7:
    case 8:
    case 10:
      validateAndSetReportContextUser(serviceContext, report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
      break;
    case 1:
    case 2:
      validateAndSetReportContextProcessModel(serviceContext, report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
      break;
    case 3:
    case 4:
      validateAndSetReportContextProcess(serviceContext, report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
      break;
    case 9:
    case 11:
      validateAndSetReportContextGroup(serviceContext, report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
      break;
    case 0:
      validateUnnecessaryContext(report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
      break;
    default:
      throw new AppianException(ErrorCode.QPA_UNSUPPORTED_REPORT_CONTEXT, report.getDisplay().getName(), String.valueOf(report.getId()),
          reportData.getContextType());
    }
  }

  /**
   * Validates that the supplied Context parameter is only provided when needed
   */
  protected void validateUnnecessaryContext(ProcessReport report, Value vGroupContext, Value vUserContext,
      Value vProcessContext, Value vProcessModelContext) throws AppianException {
    // Checks in a fixed order and names only the first supplied argument: process models, then
    // process ids, users and groups. For example, passing both contextUsers and contextGroups
    // reports contextUsers.
    String unnecessaryContext = null;
    if (!isValueNull(vProcessModelContext)) {
      unnecessaryContext = Keywords.contextProcessModels.name();
    } else if (!isValueNull(vProcessContext)) {
      unnecessaryContext = Keywords.contextProcessIds.name();
    } else if (!isValueNull(vUserContext)) {
      unnecessaryContext = Keywords.contextUsers.name();
    } else if (!isValueNull(vGroupContext)) {
      unnecessaryContext = Keywords.contextGroups.name();
    }
    if (unnecessaryContext != null) {
      throw new AppianException(ErrorCode.QPA_UNNECESSARY_CONTEXT, unnecessaryContext, report.getDisplay().getName(),
          String.valueOf(report.getId()));
    }
  }

  /**
   * Always throws NULL_REPORT_CONTEXT, naming the report as its display name followed by "
   * [id=N]". Callers rely on this to stop before casting a null context.
   */
  protected void throwMissingContextException(ProcessReport report, String contextType) throws AppianException {
    throw new AppianException(ErrorCode.NULL_REPORT_CONTEXT, report.getDisplay().getName() + " [id=" + String.valueOf(report.getId()) + "]");
  }

  /**
   * Validates that the contextValue of the report context is of the correct type, returns the appropriately typed array of
   * Objects
   */
  private Object castContextValue(ServiceContext serviceContext, Value value, Type expectedType, String contextName) throws AppianException {
    try {
      return expectedType.castStorage(value, serviceContext);
    } catch (InvalidTypeException e) {
      throw new AppianException(ErrorCode.APPIAN_TYPE_CAST_EXCEPTION, expectedType.getTypeName(), value.getType().getTypeName(), contextName);
    }
  }

  /**
   * Sets the context object on the ReportData object
   */
  private void setReportContext(ReportData reportData, Object[] contexts, Integer contextType) {
    // Entries that are null, or that are neither String nor Integer, are dropped before the array
    // is set on the ReportData.
    LocalObject[] localObjects = createReportContexts(contexts, contextType);
    reportData.setContext(localObjects);
  }

  /**
   * Validates and sets the sort and batch size information
   * 
   * @return true if only the total count is required.
   */
  protected boolean validateAndSetPagingInfo(ReportData reportData, TypedValueQuery query) throws AppianException {
    // Without a query or paging info, the report keeps its own start index, batch size and sort.
    boolean totalCountOnly = false;
    if (query != null && query.getPagingInfo() != null) {
      PagingInfo pagingInfo = query.getPagingInfo();
      //Paging info uses a one-indexed fetch start index, but ReportData is 0-indexed.
      reportData.setStartIndex(pagingInfo.getStartIndex() - 1);
      // A batch size of 0 means count only: the report still runs with a batch of 1, and the
      // returned flag tells buildReportDataSubset to drop the rows. For example, start 1 with
      // batch 0 gives ReportData start 0 and batch 1, and returns true.
      if(pagingInfo.getBatchSize()==0) {
        reportData.setBatchSize(1);
        totalCountOnly = true;
      } else {
        reportData.setBatchSize(pagingInfo.getBatchSize());
      }
      // Null sort entries are skipped. The first non-null entry must have a non-blank field
      // matching a column string id, otherwise it throws; it alone sets the sort column and order,
      // because the loop stops there, so later entries are never checked.
      List<SortInfo> sorts = pagingInfo.getSort();
      if (sorts != null) {
        for (SortInfo sort : sorts) {
          if (sort == null) {
            continue;
          }
          if (!Strings.isNullOrEmpty(sort.getField())) {
            if (reportData.getColumnByStringId(sort.getField()) != null) {
              reportData.setSortColumnLocalId(reportData.getColumnByStringId(sort.getField()).getLocalId());
              reportData.setSortOrder(sort.isAscending() ? Constants.SORT_ORDER_ASCENDING : Constants.SORT_ORDER_DESCENDING);
              break;
            } else {
              throw new AppianException(ErrorCode.QUERY_VALIDATOR_SORTING_INVALID_FIELD, sort.getField());
            }
          } else {
            throw new AppianException(ErrorCode.QUERY_VALIDATOR_SORTING_BLANK_FIELD);
          }
        }
      }
    }
    return totalCountOnly;
  }

  /**
   * Helper method to translate a Java object array to an Analytics LocalObject array for the report context
   */
  protected LocalObject[] createReportContexts(Object[] contexts, Integer contextType) {
    // Integer entries become Long ids and String entries are kept as names. Null entries and other
    // types are skipped, so the result can be shorter than the input: [5, null, 7] gives two
    // LocalObjects.
    List<LocalObject> context = new ArrayList<LocalObject>();
    for (int i = 0; i < contexts.length; i++) {
      Object contextValue = contexts[i];
      if (contextValue != null) {
        if (contextValue instanceof String) {
          context.add(new LocalObject(contextType, (String) contextValue));
        } else if (contextValue instanceof Integer) {
          context.add(new LocalObject(contextType, Long.valueOf((int) contextValue)));
        }
      }
    }
    return context.toArray(new LocalObject[context.size()]);
  }
}
