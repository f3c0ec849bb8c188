/*
 * Holds the static checks and helpers behind the queryProcessAnalytics function: argument
 * validation before a report runs, merging query criteria into a report's base filters,
 * classifying a report id after a failed run, and debug timing output. validateFunctionParameters
 * rejects a missing report id first, then runs the query-level checks, then counts non-null
 * contexts. validateAndSetReportFiltersFromQuery changes the given report in place, so it must run
 * before the report executes to affect its rows. checkValidReportOnError never returns normally.
 */
package com.torneno.core.expr.server.fn.query;

import com.torneno.common.dml.Dml;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.a.InternalFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.record.data.bridge.FilterHandler;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ProcessReport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Package-private static utility; the private constructor keeps it from being instantiated.
 */
final class QueryProcessAnalyticsValidator {

  /**
   * Shares the function's own logger, so debug output here is switched on together with
   * QueryProcessAnalytics logging.
   */
  private static final Logger LOG = QueryProcessAnalytics.LOG;

  private QueryProcessAnalyticsValidator() {

  }

  /**
   * A null query passes with no checks. Any non-null projection is rejected, because only its
   * presence is tested, not whether it actually groups or aggregates.
   */
  static void validateFunctionParametersQuery(TypedValueQuery query) throws AppianException {
    // Ensure query with grouping and aggregation is not being called on queryProcessAnalytics function.
    if (query != null) {
      if (query.getProjection() != null) {
        throw new AppianException(ErrorCode.QUERY_VALIDATOR_GROUPING_AND_AGGREGATION_NOT_SUPPORTED);
      }

      // Ensure query paging parameters are valid.
      if (query.getPagingInfo() != null) {
        PagingInfo pagingInfo = query.getPagingInfo();
        int startIndex = pagingInfo.getStartIndex();
        // Paging is one-based: a start index of 0 fails, with the given index and the minimum of 1
        // as error arguments, while 1 passes.
        if (startIndex < 1) {
          throw new AppianException(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL,
              Integer.valueOf(startIndex), Integer.valueOf(1));
        }

        int batchSize = pagingInfo.getBatchSize();

        // Batch sizes of -1 and above are accepted, so 0 and -1 pass while -2 raises
        // QPA_INVALID_BATCH_SIZE with that size.
        if (batchSize < -1) {
          throw new AppianException(ErrorCode.QPA_INVALID_BATCH_SIZE,
              Integer.valueOf(batchSize));
        }
      }
    }
  }

  /**
   * The report id must be present, and at most one of the four contexts may be non-null. Passing
   * all four as null is allowed.
   */
  protected static void validateFunctionParameters(Value vReportId, Value vGroupContext, Value vUserContext,
      Value vProcessContext, Value vProcessModelContext, TypedValueQuery query)
      throws AppianException {

    if (InternalFunction.isValueNull(vReportId)) {
      throw new AppianException(ErrorCode.QPA_NULL_REPORT);
    }

    validateFunctionParametersQuery(query);

    // Check if multiple non null contexts are passed in
    int noNullContextCount = 0;
    // Names are collected in a fixed order (process models, process ids, groups, users) so the
    // error can list every conflicting context. For example, passing group and user contexts
    // reports their two Keywords names joined by ", ".
    List<String> contexts = new ArrayList<String>(4);
    if (!InternalFunction.isValueNull(vProcessModelContext)) {
      noNullContextCount++;
      contexts.add(Keywords.contextProcessModels.name());
    }
    if (!InternalFunction.isValueNull(vProcessContext)) {
      noNullContextCount++;
      contexts.add(Keywords.contextProcessIds.name());
    }
    if (!InternalFunction.isValueNull(vGroupContext)) {
      noNullContextCount++;
      contexts.add(Keywords.contextGroups.name());
    }
    if (!InternalFunction.isValueNull(vUserContext)) {
      noNullContextCount++;
      contexts.add(Keywords.contextUsers.name());
    }

    if (noNullContextCount > 1) {
      throw new AppianException(ErrorCode.QPA_MULTIPLE_NON_NULL_CONTEXTS, StringUtils.join(contexts, ", "));
    }
  }

  /**
   * Converts the query's criteria into report filters through FilterHandler and appends them to
   * the report's existing base filters, so both sets constrain the result. A null query, null
   * criteria, or a conversion that yields no filters leaves the report unchanged.
   */
  static void validateAndSetReportFiltersFromQuery(QueryProcessAnalyticsBridge bridge, ProcessReport report, TypedValueQuery query) {
    if (query == null) {
      return;
    }
    Criteria criteria = query.getCriteria();
    if (criteria == null) {
      return;
    }
    Filter[] newFilters = FilterHandler.criteriaToFilters(bridge, criteria);
    if (newFilters != null && newFilters.length > 0) {
      Filter[] baseFilters = report.getData().getBaseFilters();
      // Dml.join merges the old and new arrays, and the result replaces the base filters on the
      // report's data object.
      report.getData().setBaseFilters(Dml.join(baseFilters, newFilters));
    }
  }

  static void checkValidReportOnError(ContentService cs, Long reportId) throws AppianException {
    // Called on an error path, after an attempt to execute the report failed.
    // Distinguishes between these cases:
    // - The object exists but is a document rather than a report, or
    // - The report object is not valid (doesn't exist, is inaccessible or
    // has no current version).
    try {
      // Only a Document raises the not-a-report error, with a message naming the file as name,
      // ".", extension. Any other content, including a readable report, and privilege,
      // invalid-content and invalid-version failures all fall through to QPA_INVALID_REPORT_ID.
      Content content = cs.getVersion(reportId, ContentConstants.VERSION_CURRENT);
      Document doc = null;
      if (content instanceof Document) {
        doc = (Document) content;
        throw new AppianException(ErrorCode.QPA_NOT_A_REPORT_REPORT_ID, String.valueOf(reportId), doc.getName()
            + "." + doc.getExtension());
      }
    } catch (PrivilegeException | InvalidContentException | InvalidVersionException e) {

    }
    throw new AppianException(ErrorCode.QPA_INVALID_REPORT_ID, String.valueOf(reportId));
  }

  /**
   * Logs only when debug is enabled. Elapsed time is endTime minus startTime, labelled ms. The
   * report's own total time is cast to int, which drops any fraction, and is reported as
   * unavailable when the page or its metrics are null.
   */
  static void logExecutionTime (Long startTime, Long endTime, ReportResultPageRows rrp) {
    if (LOG.isDebugEnabled()) {
      if (rrp != null && rrp.getPerformanceMetrics() != null) {
        LOG.debug("The function queryProcessAnalytics completed in " + (endTime - startTime)
            + " ms. The underlying report executed in "
            + (int) rrp.getPerformanceMetrics().getTotalTime() + " ms.");
      } else {
        LOG.debug("The function queryProcessAnalytics completed in " + (endTime - startTime)
            + " ms. Completion time for the underlying report is not available.");
      }
    }
  }

}
