package com.torneno.type.system;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.cdt.PortalReportDataSubsetConstants;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collections;
import java.util.List;

/**
 * One page of the rows of a process report, with the report's name and description, the
 * configuration of its shown columns, and the error message when the report could not be run. Its
 * value has the fields startIndex, batchSize, sort, totalCount, data, identifiers, name,
 * description, error and columnConfigs, in that order.
 */
public class PortalReportDataSubset extends DataSubsetImpl<TypedValue, Integer> {

  private final String name;
  private final String description;
  private final String error;
  private final List<TypedValue> columnConfigs;

  /**
   * A page of rows of the report.
   */
  public PortalReportDataSubset(PagingInfo pagingInfo, int totalCount, List<TypedValue> data, List<Integer> identifiers,
      String name, String description, List<TypedValue> columnConfigs) {
    super(pagingInfo, totalCount, data, identifiers);
    setData(data);
    setIdentifiers(identifiers);
    this.name = name;
    this.description = description;
    this.error = null;
    this.columnConfigs = columnConfigs;
  }

  /**
   * No rows: the report could not be run, for the reason the error message gives.
   */
  public PortalReportDataSubset(String name, String description, String error) {
    super(1, 0, null, 0, Collections.<TypedValue>emptyList(), Collections.<Integer>emptyList());
    setData(Collections.<TypedValue>emptyList());
    setIdentifiers(Collections.<Integer>emptyList());
    this.name = name;
    this.description = description;
    this.error = error;
    this.columnConfigs = Collections.emptyList();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getError() {
    return error;
  }

  public List<TypedValue> getColumnConfigs() {
    return columnConfigs;
  }

  /**
   * The value of type PortalReportDataSubset that holds this page.
   */
  public Value<?> toCoreValue() {
    Record[] sort = null;
    List<SortInfo> sortInfos = getSort();
    if (sortInfos != null) {
      Type sortInfoType = Type.getType(SortInfo.QNAME);
      sort = new Record[sortInfos.size()];
      for (int i = 0; i < sort.length; i++) {
        SortInfo sortInfo = sortInfos.get(i);
        sort[i] = new Record(sortInfoType, new Object[] {sortInfo.getField(),
            sortInfo.isAscending() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE});
      }
    }
    Integer[] identifiers = getIdentifiers() == null ? null : getIdentifiers().toArray(new Integer[0]);
    Type type = Type.getType(PortalReportDataSubsetConstants.QNAME);
    Record record = new Record(type, new Object[] {getStartIndex(), getBatchSize(), sort, getTotalCount(),
        toVariants(getData()), identifiers, name, description, error, toVariants(columnConfigs)});
    return type.valueOf(record);
  }

  private static Variant[] toVariants(List<TypedValue> typedValues) {
    if (typedValues == null) {
      return null;
    }
    Variant[] variants = new Variant[typedValues.size()];
    for (int i = 0; i < variants.length; i++) {
      variants[i] = new Variant(API.typedValueToValue(typedValues.get(i)));
    }
    return variants;
  }
}
