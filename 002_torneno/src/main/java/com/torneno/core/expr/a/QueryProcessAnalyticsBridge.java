/*
 * Adapts a process report to the query bridge: filter fields resolve to report columns by string
 * id, and row identifiers arrive as Long and are narrowed to Integer. The result is wrapped in a
 * PortalReportDataSubset that carries the report's display name, description and one config
 * dictionary per shown column. Those configs are built in collectDataForDataSubset and held in a
 * field until newDataSubset reads them, so that call must come first or the subset gets null
 * configs. Row cells for shown columns are copied under keys made of the "dp" prefix plus the
 * column's local id.
 */
package com.torneno.core.expr.a;

import com.torneno.common.query.FilterOperator;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.process.analytics2.config.PortalReportDataColumnDrilldownType;
import com.torneno.process.analytics2.config.PortalReportDataTokenType;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.record.data.bridge.AbstractQueryBridge;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.system.PortalReportDataSubset;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class queries Process Analytics Datasets via portal and returns PortalReportDataSubset
 */
public class QueryProcessAnalyticsBridge extends AbstractQueryBridge<Integer> {

  /**
   * Prefix for per-column cell keys: a column with local id 7 gives "dp7", used both as the
   * drilldownField config value and as the row key in addDataToTvRow, which keeps the two matched.
   */
  private static final String PORTAL_REPORT_CELL_DRILLDOWN_PREFIX = "dp";

  private ProcessReport report;
  /**
   * Rebuilt on each collectDataForDataSubset call and null before the first one.
   */
  private List<TypedValue> columnConfigs;

  public QueryProcessAnalyticsBridge(TypeService ts, ProcessReport report) {
    super(ts);
    this.report = report;
  }

  @Override
  protected Column getFilterColumn(String field, FilterOperator fop) {
    // A null field and an id the report has no column for both end in the
    // REPORT_FILTER_COLUMN_NOT_AVAILABLE runtime exception, so this never returns null.
    if (field != null) {
      Column column = report.getData().getColumnByStringId(field);
      if (column != null) {
        return column;
      }
    }
    throw new AppianRuntimeException(new AppianException(ErrorCode.REPORT_FILTER_COLUMN_NOT_AVAILABLE));
  }

  @Override
  protected void collectDataForDataSubset(ReportData rd, ReportResultPageRows rrp) {
    // Only the column layout of the ReportData is kept; the page rows are not read here.
    columnConfigs = getColumnConfigsFromPortalResult(rd);
  }

  @Override
  protected List<Integer> newIdentifiersList(int size) {
    return new ArrayList<Integer>(size);
  }

  @Override
  protected void addIdentifierToIdentifiersList(List<Integer> identifiers, Object e) {
    // Each non-null identifier must be a Long and is narrowed with intValue, so 42L becomes 42
    // while values beyond int range wrap; a null identifier is added as a null entry.
    identifiers.add(e != null ? Integer.valueOf(((Long) e).intValue()) : null);
  }

  @Override
  protected DataSubset<TypedValue, Integer> newDataSubset(PagingInfo pi, int totalCount, List<TypedValue> data,
      List<Integer> identifiers) {
    String name = report.getDisplay().getName();
    String description = report.getDisplay().getDescription();
    // Paging info is made one-based before it is stored, and the raw cast lets the
    // PortalReportDataSubset be returned as the generic DataSubset type.
    return (DataSubset) new PortalReportDataSubset(pi.toOneBased(),
        totalCount,
        data,
        identifiers,
        name,
        description,
        columnConfigs);
  }

  /**
   * Converts each shown column of the reportData to a tv dictionary of label, field, drilldown field,
   * configured formatting and configured drilldown.
   * @param reportData
   * @return List<TypedValue> of dictionaries, one per shown column
   */
  @VisibleForTesting
  List<TypedValue> getColumnConfigsFromPortalResult(ReportData reportData) {
    // Columns whose show flag is false yield no entry, so the list may be shorter than the
    // report's columns or empty.
    List<TypedValue> columnConfigs = new ArrayList<TypedValue>();
    for (Column reportColumn : reportData.getColumns()) {
      if (reportColumn.getShow()) {
        // LinkedHashMap keeps the five keys in insertion order: label, field, drilldownField,
        // configuredFormatting, configuredDrilldown.
        Map<TypedValue, TypedValue> dictMap = new LinkedHashMap<>();
        dictMap.put(
            new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.label.name()),
            new TypedValue(AppianTypeLong.STRING, reportColumn.getName()));
        dictMap.put(
            new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.field.name()),
            new TypedValue(AppianTypeLong.STRING, reportColumn.getStringId()));
        dictMap.put(new TypedValue(AppianTypeLong.STRING,
            QueryProcessAnalytics.PortalReportColumnConfigProperty.drilldownField.name()),
            new TypedValue(AppianTypeLong.STRING, PORTAL_REPORT_CELL_DRILLDOWN_PREFIX + reportColumn.getLocalId()));

        // An unrecognized format token gives null, and the configuredFormatting entry is then
        // stored as a null string value rather than left out.
        PortalReportDataTokenType format = PortalReportDataTokenType.getDataTokenTypeFromTokenName(reportColumn.getFormatToken());
        dictMap.put(new TypedValue(AppianTypeLong.STRING,
            QueryProcessAnalytics.PortalReportColumnConfigProperty.configuredFormatting.name()),
            new TypedValue(AppianTypeLong.STRING, format != null ? format.name() : null));

        // As with formatting, an unmatched drill path stores a null configuredDrilldown value.
        PortalReportDataColumnDrilldownType drilldown = PortalReportDataColumnDrilldownType.getColumnDrillDownTypeFromDrillPath(reportColumn.getDrillPath());
        dictMap.put(new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.configuredDrilldown.name()),
          new TypedValue(AppianTypeLong.STRING, drilldown != null ? drilldown.name() : null));

        TypedValue tvDict = new TypedValue(AppianTypeLong.DICTIONARY, dictMap);
        columnConfigs.add(tvDict);
      }
    }
    return columnConfigs;
  }

  @Override
  protected String getReportName() {
    return null;
  }

  @Override
  protected int getReportType() {
    return 0;
  }

  @Override
  protected void addLocalInstanceProperties(List<PropertyDescriptor> props) {
    return;
  }

  @Override
  protected LocalObject[] getReportContext() throws PrivilegeException, InvalidProcessModelException {
    return null;
  }

  @Override
  protected int getReportContextType() {
    return 0;
  }

  public Type getIdentifiersType() {
    return Type.INTEGER;
  }

  @Override
  protected void addDataToTvRow(Map<String, TypedValue> tvDictionaryRow, Map<TypedValue, TypedValue> map) {
    // Reads the columns of the report held by this bridge; a shown column whose key is absent from
    // tvDictionaryRow gets a null value under that key.
    for (Column column : report.getData().getColumns()) {
      if(column.getShow()) {
        map.put(new TypedValue(AppianTypeLong.STRING, PORTAL_REPORT_CELL_DRILLDOWN_PREFIX + column.getLocalId()),
            tvDictionaryRow.get(PORTAL_REPORT_CELL_DRILLDOWN_PREFIX + column.getLocalId()));
      }
    }
  }

  @Override
  protected String getColumnIdentifier(Column c) {
    // The string id is also what getFilterColumn looks up and what each column config stores as
    // its field.
    return c.getStringId();
  }
}
