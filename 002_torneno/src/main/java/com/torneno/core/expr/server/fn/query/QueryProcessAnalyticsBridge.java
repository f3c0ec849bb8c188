/*
 * Adapts one ProcessReport to the generic AbstractQueryBridge, mapping query filters, row
 * identifiers and result cells onto the report's columns by their string and local ids. Filter
 * fields are resolved by column string id. newDataSubset wraps rows, identifiers and the column
 * configs stored by collectDataForDataSubset in a PortalReportDataSubset with the report's name
 * and description, so collectDataForDataSubset must run first or the configs are null. Each shown
 * column yields one config dictionary and one "dp"-prefixed cell per row, so configs and row keys
 * line up by local id.
 */
package com.torneno.core.expr.server.fn.query;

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

public class QueryProcessAnalyticsBridge extends AbstractQueryBridge<Integer> {

  /**
   * The prefix joined with a column's local id is both the drilldownField value in that column's
   * config and the key of its cell in every row.
   */
  private static final String PORTAL_REPORT_CELL_DRILLDOWN_PREFIX = "dp";
  private ProcessReport report;
  /**
   * Set by collectDataForDataSubset and read by newDataSubset.
   */
  private List<TypedValue> columnConfigs;

  public QueryProcessAnalyticsBridge(TypeService ts, ProcessReport report) {
    super(ts);
    this.report = report;
  }

  @Override
  protected Column getFilterColumn(String field, FilterOperator fop) {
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
    columnConfigs = getColumnConfigsFromPortalResult(rd);
  }

  @Override
  protected List<Integer> newIdentifiersList(int size) {
    return new ArrayList<Integer>(size);
  }

  @Override
  protected void addIdentifierToIdentifiersList(List<Integer> identifiers, Object e) {
    // Identifiers arrive as Long and are narrowed to int. A null identifier is still added, which
    // keeps the list aligned with the rows.
    identifiers.add(e != null ? ((Long) e).intValue() : null);

  }

  @Override
  protected DataSubset<TypedValue, Integer> newDataSubset(PagingInfo pi, int totalCount, List<TypedValue> data, List<Integer> identifiers) {
    String name = this.report.getDisplay().getName();
    String description = this.report.getDisplay().getDescription();
    // The subset receives paging info converted with toOneBased, while the ReportData itself holds
    // a zero-based start index.
    return (DataSubset) new PortalReportDataSubset(pi.toOneBased(), totalCount, data, identifiers, name, description, this.columnConfigs);
  }

  @VisibleForTesting
  List<TypedValue> getColumnConfigsFromPortalResult(ReportData reportData) {
    List<TypedValue> columnConfigs = new ArrayList<TypedValue>();
    for (Column reportColumn : reportData.getColumns()) {
      if (reportColumn.getShow()) {
        Map<TypedValue, TypedValue> dictMap = new LinkedHashMap<TypedValue, TypedValue>();
        dictMap.put(new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.label.name()),
                    new TypedValue(AppianTypeLong.STRING, reportColumn.getName()));
        dictMap.put(new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.field.name()),
                    new TypedValue(AppianTypeLong.STRING, reportColumn.getStringId()));
        dictMap.put(new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.drilldownField.name()),
                    new TypedValue(AppianTypeLong.STRING, PORTAL_REPORT_CELL_DRILLDOWN_PREFIX + reportColumn.getLocalId()));
        PortalReportDataTokenType format = PortalReportDataTokenType.getDataTokenTypeFromTokenName(reportColumn.getFormatToken());
        dictMap.put(new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.configuredFormatting.name()),
                    new TypedValue(AppianTypeLong.STRING, format != null ? format.name() : null));
        PortalReportDataColumnDrilldownType drilldown = PortalReportDataColumnDrilldownType.getColumnDrillDownTypeFromDrillPath(reportColumn.getDrillPath());
        dictMap.put(new TypedValue(AppianTypeLong.STRING, QueryProcessAnalytics.PortalReportColumnConfigProperty.configuredDrilldown.name()), new TypedValue(
          AppianTypeLong.STRING, drilldown != null ? drilldown.name() : null));
        TypedValue tvDict = new TypedValue(AppianTypeLong.DICTIONARY, dictMap);
        columnConfigs.add(tvDict);
      }
    }
    return columnConfigs;
  }

  @Override
  protected void addDataToTvRow(Map<String, TypedValue> tvDictionaryRow, Map<TypedValue, TypedValue> map) {
    for (Column column : this.report.getData().getColumns()) {
      if (column.getShow()) {
        map.put(new TypedValue(AppianTypeLong.STRING, PORTAL_REPORT_CELL_DRILLDOWN_PREFIX + column.getLocalId()),
                tvDictionaryRow.get(PORTAL_REPORT_CELL_DRILLDOWN_PREFIX + column.getLocalId()));
      }
    }
  }

  @Override
  public Type getIdentifiersType() {
    return Type.INTEGER;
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
  protected LocalObject[] getReportContext() throws PrivilegeException, InvalidProcessModelException {
    return null;
  }

  @Override
  protected int getReportContextType() {
    return 0;
  }

  @Override
  protected void addLocalInstanceProperties(List<PropertyDescriptor> props) {}

  @Override
  protected String getColumnIdentifier(Column c) {
    return c.getStringId();
  }
}
