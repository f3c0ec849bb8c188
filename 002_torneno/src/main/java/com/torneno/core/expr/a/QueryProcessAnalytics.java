/*
 * Implements an expression function that runs a stored process report with a caller-supplied query
 * and returns the resulting rows as a portal report data subset value. Evaluation looks up the
 * services and hands off to executeQuery. That method parses the query, checks the arguments,
 * loads the report, sets the report context from at most one context argument, adds the query
 * criteria as base filters, applies paging and sort, runs the report and converts the result page.
 * Every step changes the same ReportData of the loaded report, so the context and filters must be
 * in place before the report runs. Failures are not thrown to the caller; they become an error
 * data subset that carries a localized message.
 */
package com.torneno.core.expr.a;

import com.torneno.common.dml.Dml;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.process.analytics2.service.OceanService;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.record.data.bridge.FilterHandler;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.analytics2.Filter;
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

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Expression function registered under FN_NAME, whose keyword arguments are the names of the
 * Keywords constants.
 */
public class QueryProcessAnalytics extends InternalFunction {

  public static final String FN_NAME = "queryprocessanalytics";

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(QueryProcessAnalytics.class);

  /**
   * Declaration order defines the argument positions: executeQuery reads each argument by the
   * constant's ordinal, so report is position 0 and query is position 5, and reordering the
   * constants changes which argument is read as which.
   */
  private enum Keywords {
	report, contextGroups, contextProcessIds, contextProcessModels, contextUsers, query;

	/**
	 * Builds the keyword names in declaration order so they line up with the ordinals used in
	 * executeQuery.
	 */
	private static String[] getKeywords() {
	  String[] keywords = new String[Keywords.values().length];
	  int index = 0;
	  for (Keywords keyword : Keywords.values()) {
	    keywords[index] = keyword.name();
		index++;
	  }
	  return keywords;
    }
  }

  protected enum PortalReportColumnConfigProperty {
	label, field, drilldownField, configuredFormatting, configuredDrilldown
  }
  
  public QueryProcessAnalytics() {
	setKeywords(Keywords.getKeywords());
  }
	
  /**
   * Any Throwable, including a failure to look up a service, is logged and turned into an error
   * subset with no report name or description and the generic error message formatted for the
   * context's locale, so this method never propagates an exception.
   */
  @Override public Value eval0(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    Value vPortalReport = null;
    ServiceContext serviceContext = context.getServiceContext();
    try {
      OceanService pas = (OceanService)ServiceLocator.getProcessAnalyticsService2(serviceContext);
      TypeService ts = ServiceLocator.getTypeService(serviceContext);
      ContentService cs  = ServiceLocator.getContentService(serviceContext);
      vPortalReport = executeQuery(serviceContext, pas, ts, cs, values);
    } catch (Throwable e) {
      LOG.error(e.getLocalizedMessage(), e);
      vPortalReport = buildReportDataSubsetForError(null, 
                                                    ErrorCode.QPA_GENERIC_ERROR.getMessageWithCode(new LocaleFormatter(context.getLocale()))).toCoreValue();
    }
    return vPortalReport;
  }
  
  /**
   * All six arguments are read before the try block. report stays null until it has been loaded,
   * so a failure during parsing or argument validation yields an error subset with no report name.
   */
  @VisibleForTesting
  Value executeQuery(ServiceContext serviceContext, OceanService pas, TypeService ts, ContentService cs,
                          Value[] values)
  throws ScriptException {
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
      // The query is converted first so validateFunctionParameters can reject a projection or bad
      // paging before any report is fetched.
      TypedValueQuery query = getQueryFromValue(ts, vQquery);
      validateFunctionParameters(vReportId, vGroupContext, vUserContext, vProcessContext, vProcessModelContext, query);
      report = getReportFromAnalytics(serviceContext, pas, cs, vReportId);
      // Context, filters and paging all modify report.getData() in place, and this order must hold
      // before executeAnalyticsReport reads that data.
      validateAndSetReportContext(serviceContext, report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
      QueryProcessAnalyticsBridge bridge = new QueryProcessAnalyticsBridge(ts, report);
      validateAndSetReportFiltersFromQuery(bridge, report, query);
      // True only when the caller asked for batch size 0; in that case the report runs with one
      // row and only the count is kept.
      boolean totalCountOnly = validateAndSetPagingInfo(report.getData(), query);
      ReportResultPageRows rrp = executeAnalyticsReport(pas, report);
      vPortalReport = buildReportDataSubset(
    		  	serviceContext,
    		  	bridge, 
                report,
                rrp,
                totalCountOnly).toCoreValue();
      // Timing is measured and logged only on success.
      Long functionEndTime = System.currentTimeMillis();
      logExecutionTime(functionStartTime, functionEndTime, rrp);
    }  catch (AppianException e) {
      LOG.error(e.getLocalizedMessageWithErrorCode(serviceContext.getLocale()), e);
      vPortalReport = 
        buildReportDataSubsetForError(report, 
        		                      e.getLocalizedMessageWithErrorCode(serviceContext.getLocale())).toCoreValue();
    }  catch (AppianRuntimeException e) {
      LOG.error(e.getLocalizedMessageWithErrorCode(serviceContext.getLocale()), e);
      vPortalReport = 
        buildReportDataSubsetForError(report,
        		                      e.getLocalizedMessageWithErrorCode(serviceContext.getLocale())).toCoreValue();
    }
    return vPortalReport;
  }
  
  /**
   * Logs only at debug level. Example: start 1000 and end 1250 give "completed in 250 ms". The
   * report's own total time is truncated to an int, and the second message is used when there are
   * no metrics.
   */
  private void logExecutionTime(Long startTime, Long endTime, ReportResultPageRows rrp) {
    if (LOG.isDebugEnabled()) {
      if(rrp != null && rrp.getPerformanceMetrics() != null) {
        LOG
            .debug(new StringBuilder()
                .append("The function queryProcessAnalytics completed in ")
                .append(endTime - startTime)
                .append(" ms. ")
                .append("The underlying report executed in ")
                .append((int) rrp.getPerformanceMetrics().getTotalTime())
                .append(" ms.")
                .toString());
      } else {
        LOG
            .debug(new StringBuilder()
                .append("The function queryProcessAnalytics completed in ")
                .append(endTime - startTime)
                .append(" ms. ")
                .append("Completion time for the underlying report is not available.")
                .toString());
      }
    }
  }

  /**
   * Converts the expression value to a typed value, then uses JAXB to turn it into a
   * TypedValueQuery. A conversion failure becomes the generic error, and the original cause is
   * dropped.
   */
  protected TypedValueQuery getQueryFromValue(TypeService ts, Value vQuery) throws AppianException {
    TypedValue tvQuery = (TypedValue) API.valueToTypedValue(vQuery);
    TypedValueQuery query = null;
    try {
      query = JaxbConverter.toObject(tvQuery, TypedValueQuery.class, ts);
      return query;
    } catch (JaxbConversionException e) {
      throw new AppianException(ErrorCode.QPA_GENERIC_ERROR);
    }
  }

  /**
   * The report id is cast to an integer; a null result or a failed cast produces the
   * invalid-report-id error quoting the raw value. A PrivilegeException produces the same error,
   * so a missing report and a forbidden one look the same to the caller.
   */
  protected ProcessReport getReportFromAnalytics(ServiceContext serviceContext, ProcessAnalyticsService pas, ContentService cs, 
    Value vReportId)
  throws AppianException {
    ProcessReport report = null;
    Integer reportId = null;
    try {
      reportId = Type.INTEGER.castStorage(vReportId, serviceContext);
	  if (reportId == null) {
        throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, new Object[] { vReportId.toString() });
	  }
    } catch (InvalidTypeException e) {
      throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, new Object[] { vReportId.toString() });
    }
    
    try {
      report = pas.getProcessReport(reportId.longValue());
    } catch (PrivilegeException e) {
      throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, new Object[] { String.valueOf(reportId) });
    } catch (Exception e) {
      // checkValidReportOnError always throws, so execution never continues past a failed lookup.
      checkValidReportOnError(cs, reportId.longValue());
    }
    
    // A report without data cannot be configured or run, so it is treated like a missing report.
    if (report == null || report.getData() == null) {
      checkValidReportOnError(cs, reportId.longValue());
    }

    return report;
	  
  }
  
  /**
   * Always ends with an exception. If the id belongs to a document, the error says it is not a
   * report and names the file as name plus extension, for example "sales" and "pdf" give
   * "sales.pdf". That exception is not among the caught types, so it propagates. Other content, or
   * a privilege, content or version failure during lookup, leads to the invalid-report-id error.
   */
  protected void checkValidReportOnError(ContentService cs, Long reportId) throws AppianException {
	try {
      Content content = cs.getVersion(reportId, ContentConstants.VERSION_CURRENT);
      Document doc = null;
      if (content instanceof Document) {
    	doc = (Document)content;
        throw new AppianException(ErrorCode.QPA_NOT_A_REPORT_REPORT_ID, 
                                  new Object[] { String.valueOf(reportId), doc.getName() + "." + doc.getExtension() });
      }
	} catch (PrivilegeException | InvalidContentException | InvalidVersionException e) {
      // Fall through to the generic invalid report error
    }
    throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, new Object[] { String.valueOf(reportId) });
  }

  /**
   * The service passed in must be an OceanService, or the cast fails at runtime. If the report
   * exceeded its maximum run time, a timeout error reports the total and maximum times as whole
   * numbers.
   */
  protected ReportResultPageRows executeAnalyticsReport(ProcessAnalyticsService pas, ProcessReport report) throws AppianException {
    ReportResultPageRows rrp = null;
    rrp = ((OceanService)pas).getOceanReportPage(report.getData(), true);
    if (rrp!=null && rrp.isMaximumReportTimeExceeded()) {
      throw new AppianException(ErrorCode.QPA_TIMEOUT, new Object[] { String.valueOf((int)rrp.getPerformanceMetrics().getTotalTime()),
    		  													       String.valueOf((int)rrp.getPerformanceMetrics().getMaximumReportTime()) });
    }
    return rrp;
  }
  
  /**
   * Includes the report's display name and description when the report was loaded; otherwise only
   * the message is set.
   */
  protected PortalReportDataSubset buildReportDataSubsetForError(ProcessReport report, String errorMsg) {
    if (report != null) {
      return new PortalReportDataSubset(report.getDisplay().getName(), report.getDisplay().getDescription(), errorMsg);
    }
    return new PortalReportDataSubset(null,null,errorMsg);	  
  }
  
  /**
   * Converts the result page through the bridge, using a query validator built with an empty
   * property descriptor array.
   */
  protected PortalReportDataSubset buildReportDataSubset(ServiceContext serviceContext, 
                                                         QueryProcessAnalyticsBridge bridge, 
                                                         ProcessReport report, 
                                                         ReportResultPageRows rrp, 
                                                         boolean totalCountOnly) {
    // If RRP results are null, create a blank one.
    if (rrp == null) {
      // A blank page replaces a null one so the conversion always gets a page object.
      rrp = new ReportResultPageRows();
    }
    if (totalCountOnly) {
      // The report ran with batch size 1 to obtain a count, so the batch size requested by the
      // caller (0) is restored and the fetched row is discarded before conversion.
      report.getData().setBatchSize(0);
      rrp.setResults(null);
    }
    return (PortalReportDataSubset)bridge.reportResultToDataSubset(new TypedValueQueryValidator(serviceContext, 
                                                         new PropertyDescriptor[]{}), report.getData(), rrp);
  }
  
  /**
   * Rules: the report argument is required, grouping or aggregation via a projection is rejected,
   * the paging start index is 1-based and must be at least 1, and the batch size must be at least
   * -1.
   */
  protected void validateFunctionParameters(Value vReportId, Value vGroupContext, Value vUserContext, Value vProcessContext, Value vProcessModelContext, TypedValueQuery query) throws AppianException {
    if (isValueNull(vReportId)) {
      throw new AppianException(ErrorCode.QPA_NULL_REPORT);
    }
    
    if (query != null && query.getProjection() != null) {
      throw new AppianException(ErrorCode.QUERY_VALIDATOR_GROUPING_AND_AGGREGATION_NOT_SUPPORTED);
    }
    
    if (query != null && query.getPagingInfo() != null) {
      PagingInfo pagingInfo = query.getPagingInfo();
      int startIndex = pagingInfo.getStartIndex();
      int batchSize  = pagingInfo.getBatchSize();
      if(startIndex < 1) {
        throw new AppianException(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL, new Object[] { startIndex, 1 });
      }
      if (batchSize < -1) {
    	throw new AppianException(ErrorCode.QPA_INVALID_BATCH_SIZE, new Object[] { batchSize });
      }  
    }
    
    // At most one context argument may be non-null. Example: passing both contextGroups and
    // contextUsers fails with "contextGroups, contextUsers", listed in the order checked here.
    int noNullContextCount = 0;
    List<String> contexts = new ArrayList<String>(4);
    if (!isValueNull(vProcessModelContext)) {
      noNullContextCount++;
      contexts.add(Keywords.contextProcessModels.name());
    }
    if (!isValueNull(vProcessContext)) {
      noNullContextCount++;
      contexts.add(Keywords.contextProcessIds.name());
    }
    if (!isValueNull(vGroupContext)) {
	  noNullContextCount++;
      contexts.add(Keywords.contextGroups.name());
    }
    if (!isValueNull(vUserContext)) {
	  noNullContextCount++;
      contexts.add(Keywords.contextUsers.name());
    }
    if (noNullContextCount > 1) {
      throw new AppianException(ErrorCode.QPA_MULTIPLE_NON_NULL_CONTEXTS, new Object[] { StringUtils.join(contexts, ", ") });
    }
  }
  
  /**
   * The report's context type decides which argument is required. 0 allows none; 1 and 2 need
   * process models; 3 and 4 need process ids; 5 to 8 and 10 take users; 9 and 11 need groups. Any
   * other type is unsupported. Ids are cast to integer lists and user names to string lists.
   */
  protected void validateAndSetReportContext(ServiceContext serviceContext, ProcessReport report, Value vGroupContext, Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
	Integer[] pmContexts;
	Integer[] pContexts;
	Integer[] gContexts;
	String[] uContexts;
    ReportData reportData = report.getData();
    switch (reportData.getContextType()) {
      case 0:
    	validateUnnecessaryContext(report, vGroupContext, vUserContext, vProcessContext, vProcessModelContext);
        break;
      case 1:
      case 2:
 	    // throwMissingContextException always throws, so the cast below never sees a null value.
 	    if (isValueNull(vProcessModelContext)) {
		  throwMissingContextException(report, Keywords.contextProcessModels.name());
	    }
        pmContexts = (Integer[])castContextValue(serviceContext, vProcessModelContext, Type.LIST_OF_INTEGER, Keywords.contextProcessModels.name());
        setReportContext(reportData, pmContexts, ObjectTypeMapping.TYPE_BPM_PROCESS_MODEL);
        break;
      case 3:
      case 4:
        if (isValueNull(vProcessContext)) {
      	  throwMissingContextException(report, Keywords.contextProcessIds.name());
   	    }
        pContexts = (Integer[])castContextValue(serviceContext, vProcessContext, Type.LIST_OF_INTEGER, Keywords.contextProcessIds.name());
        setReportContext(reportData, pContexts, ObjectTypeMapping.TYPE_BPM_PROCESS);
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
        // Without a user context the current user is used
        if (isValueNull(vUserContext)) {
          // Defaults to a one-element list holding the name from the service context.
          vUserContext = Type.STRING.listOf().valueOf(new String[] { serviceContext.getName() });
        }
        uContexts = (String[])castContextValue(serviceContext, vUserContext, Type.LIST_OF_STRING, Keywords.contextUsers.name());
        setReportContext(reportData, uContexts, ObjectTypeMapping.TYPE_USER);
        break;
      case 9:
      case 11:
       if (isValueNull(vGroupContext)) {
    	 throwMissingContextException(report, Keywords.contextGroups.name());
       }
       gContexts = (Integer[])castContextValue(serviceContext, vGroupContext, Type.LIST_OF_INTEGER, Keywords.contextGroups.name());
       setReportContext(reportData, gContexts, ObjectTypeMapping.TYPE_GROUP);
       break;
      default:
        throw new AppianException(ErrorCode.QPA_UNSUPPORTED_REPORT_CONTEXT, new Object[] { report.getDisplay().getName(),
        		                                                                           String.valueOf(report.getId()),
        		      								                                       reportData.getContextType() });
    }
  }

  /**
   * Reports only the first non-null context in this order. validateFunctionParameters already
   * allows at most one, so the order only matters if this method is called on its own.
   */
  protected void validateUnnecessaryContext(ProcessReport report, Value vGroupContext, Value vUserContext, Value vProcessContext, Value vProcessModelContext) throws AppianException {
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
      throw new AppianException(ErrorCode.QPA_UNNECESSARY_CONTEXT, new Object[] { unnecessaryContext,
    		  				                                                      report.getDisplay().getName(),
                                                                                  String.valueOf(report.getId()) });
    }
  }
  
  /**
   * Always throws. The message names the report as its display name plus its id, for example
   * "Tasks [id=42]".
   */
  protected void throwMissingContextException(ProcessReport report, String contextType) throws AppianException {
    throw new AppianException(ErrorCode.NULL_REPORT_CONTEXT, new Object[] { report.getDisplay().getName()+" [id="+String.valueOf(report.getId())+"]" });
  }
  
  /**
   * Casts the passed value to the expected type and returns it as an Object. If the cast fails, an
   * AppianException naming the passed contextName is thrown.
   * @return correctly cast Object
   * @throws AppianException
   */
  private Object castContextValue(ServiceContext serviceContext, Value value, Type expectedType, String contextName) throws AppianException {
    // On a failed cast, the error names the expected type, the actual type of the value and the
    // argument name, so the caller can see which context was wrong.
    try {
      return expectedType.castStorage(value, serviceContext);
    } catch (InvalidTypeException e) {
      throw new AppianException(ErrorCode.APPIAN_TYPE_CAST_EXCEPTION, 
                                new Object[] {expectedType.getTypeName(), value.getType().getTypeName(), contextName });
    }
  }

  /**
   * Replaces the report's whole context with objects that all share one object type.
   */
  private void setReportContext(ReportData reportData, Object[] contexts, Integer contextType) {
    LocalObject[] localObjects = createReportContexts(contexts, contextType);
    reportData.setContext(localObjects);
  }
  
  /**
   * A null query or null criteria leaves the base filters unchanged. Otherwise the bridge converts
   * the criteria to report filters, and these are joined with the report's existing base filters
   * only when at least one filter results.
   */
  protected void validateAndSetReportFiltersFromQuery(QueryProcessAnalyticsBridge bridge, ProcessReport report, TypedValueQuery query) {
    if (query == null) { 
 	  return;
    }
    Criteria criteria = query.getCriteria();
    if (criteria == null) {
      return;
    }
    Filter[] newFilters = FilterHandler.criteriaToFilters(bridge, criteria);
    if ( newFilters != null && newFilters.length > 0) {
      Filter[] baseFilters = report.getData().getBaseFilters();
      report.getData().setBaseFilters(Dml.join(baseFilters,  newFilters));
    }
  }
  
  /**
   * The 1-based start index is converted to the report's 0-based index, so 1 becomes 0 and 11
   * becomes 10. A batch size of 0 fetches one row and returns true so only the count is kept. A
   * positive size or -1 is passed through unchanged.
   */
  protected boolean validateAndSetPagingInfo(ReportData reportData, TypedValueQuery query) throws AppianException {
    boolean totalCountOnly = false;
    if (query == null || query.getPagingInfo() == null) {
      return totalCountOnly;
    }
    PagingInfo pagingInfo = query.getPagingInfo();
    reportData.setStartIndex(pagingInfo.getStartIndex() - 1);
    if(pagingInfo.getBatchSize() == 0) {
      reportData.setBatchSize(1);
      totalCountOnly = true;
    } else {
      reportData.setBatchSize(pagingInfo.getBatchSize());
    }
    List<SortInfo> sorts = pagingInfo.getSort();
    if (sorts == null) {
      return totalCountOnly;
    }
    for (SortInfo sort : sorts) {
      // Null entries are skipped, so they never count as the first sort.
      if (sort == null) { continue; }
      if (!Strings.isNullOrEmpty(sort.getField())) {
        // Sort fields are matched by the column's string id and stored as its local id. A field
        // that matches no column, or a blank field, is an error.
        if (reportData.getColumnByStringId(sort.getField()) != null) {
          reportData.setSortColumnLocalId(reportData.getColumnByStringId(sort.getField()).getLocalId());
          reportData.setSortOrder(sort.isAscending()? Constants.SORT_ORDER_ASCENDING : Constants.SORT_ORDER_DESCENDING);
        } else {
          throw new AppianException(ErrorCode.QUERY_VALIDATOR_SORTING_INVALID_FIELD, new Object[] { sort.getField() });
        }
      } else {
        throw new AppianException(ErrorCode.QUERY_VALIDATOR_SORTING_BLANK_FIELD);
      }
      break; // Only the first non-null sort is applied
    }
    return totalCountOnly;
  }
  
  /**
   * Null elements are skipped. Strings become objects keyed by name, and integers are widened to
   * Long ids; elements of any other type are dropped. Example: [5, null, 7] yields two objects
   * with ids 5 and 7.
   */
  protected LocalObject[] createReportContexts(Object[] contexts, Integer contextType) {
    List<LocalObject> context = new ArrayList<LocalObject>();
    for (int index = 0; index < contexts.length; index++) {
      Object contextValue = contexts[index];
      if (contextValue != null) {
        if (contextValue instanceof String) {
          context.add(new LocalObject(contextType, (String)contextValue));
        } else if (contextValue instanceof Integer) {
          context.add(new LocalObject(contextType, Long.valueOf(((Integer)contextValue)))
          );
        }
      }
    }
    return context.toArray(new LocalObject[context.size()]);
  }

}
