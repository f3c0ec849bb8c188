package com.torneno.record.data.bridge;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins a query to a report of the process analytics engines: the query's fields name the
 * report's columns (see {@link FilterHandler} for its criteria), and a page of the report's rows
 * becomes a data subset of dictionaries, one a row, with the rows' identifiers of type T.
 * Subclasses say which columns a field names, what each row's dictionary holds and which subset
 * to build, and which report they run on.
 */
public abstract class AbstractQueryBridge<T> {

  protected final TypeService typeService;

  protected AbstractQueryBridge(TypeService typeService) {
    this.typeService = typeService;
  }

  /**
   * The page of the report's rows as a data subset: each row a dictionary filled by
   * addDataToTvRow, its identifier added by addIdentifierToIdentifiersList, and the paging of the
   * report data (zero-based) sorted by the column it sorts on. A page with no rows (null) gives an
   * empty subset that still carries the total count.
   *
   * @param validator the validator of the query the page answers
   */
  public DataSubset<TypedValue, T> reportResultToDataSubset(TypedValueQueryValidator validator, ReportData reportData,
      ReportResultPageRows rrp) {
    collectDataForDataSubset(reportData, rrp);
    List<Map<String, TypedValue>> rows = rrp.getResults();
    int size = rows == null ? 0 : rows.size();
    List<TypedValue> data = new ArrayList<TypedValue>(size);
    List<T> identifiers = newIdentifiersList(size);
    for (int i = 0; i < size; i++) {
      Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
      addDataToTvRow(rows.get(i), map);
      data.add(new TypedValue(AppianTypeLong.DICTIONARY, map));
      addIdentifierToIdentifiersList(identifiers, rrp.getIdentifiers()[i]);
    }
    PagingInfo pi = new PagingInfo(reportData.getStartIndex(), reportData.getBatchSize(), getSortInfo(reportData));
    return newDataSubset(pi, rrp.getTotalCount(), data, identifiers);
  }

  /**
   * The sort of the report data, its field the identifier of the sort column, or null when the
   * report sorts on no column it has.
   */
  private SortInfo getSortInfo(ReportData reportData) {
    Column sortColumn = reportData.getColumnByLocalId(reportData.getSortColumnLocalId());
    if (sortColumn == null) {
      return null;
    }
    return new SortInfo(getColumnIdentifier(sortColumn), reportData.getSortOrder() == Constants.SORT_ORDER_ASCENDING);
  }

  /**
   * The column of the report that a filter on the field with the operator compares.
   *
   * @throws com.torneno.suiteapi.common.exceptions.AppianRuntimeException when the report has no such column
   */
  protected abstract Column getFilterColumn(String field, FilterOperator fop);

  /**
   * Called once before the rows of the page are converted, to gather what the conversion needs.
   */
  protected abstract void collectDataForDataSubset(ReportData rd, ReportResultPageRows rrp);

  protected abstract List<T> newIdentifiersList(int size);

  /**
   * Adds the identifier of one row, as the report gave it, in the bridge's own type.
   */
  protected abstract void addIdentifierToIdentifiersList(List<T> identifiers, Object e);

  protected abstract DataSubset<TypedValue, T> newDataSubset(PagingInfo pi, int totalCount, List<TypedValue> data,
      List<T> identifiers);

  /**
   * Fills the dictionary of one row from its cells, keyed by cell name.
   */
  protected abstract void addDataToTvRow(Map<String, TypedValue> tvDictionaryRow, Map<TypedValue, TypedValue> map);

  public abstract Type getIdentifiersType();

  /**
   * The name under which the report is found.
   */
  protected abstract String getReportName();

  protected abstract int getReportType();

  /**
   * The objects the report runs on.
   */
  protected abstract LocalObject[] getReportContext() throws PrivilegeException, InvalidProcessModelException;

  protected abstract int getReportContextType();

  /**
   * Adds the properties of the rows that are not columns of the report.
   */
  protected abstract void addLocalInstanceProperties(List<PropertyDescriptor> props);

  /**
   * The name a query gives the column.
   */
  protected abstract String getColumnIdentifier(Column c);
}
