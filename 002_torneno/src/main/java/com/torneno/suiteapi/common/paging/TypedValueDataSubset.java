/*
 * Page whose rows and identifiers are typed values. The superclass constructor calls setData and
 * setIdentifiers, which this class leaves empty, so the lists are kept only by the field
 * assignments that follow it.
 */
package com.torneno.suiteapi.common.paging;

import com.torneno.core.type.cdt.DataSubsetConstants;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A page of data whose items and identifiers are typed values.
 */
public class TypedValueDataSubset extends DataSubset<TypedValue, TypedValue> {

  /**
   * The data subset type.
   */
  public static final QName QNAME = DataSubsetConstants.QNAME;

  private final List<TypedValue> data;
  private final List<TypedValue> identifiers;

  public TypedValueDataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount,
      List<TypedValue> data, List<TypedValue> identifiers) {
    super(startIndex, batchSize, sort, totalCount, data, identifiers);
    // Both lists are stored as passed, without copying, and the getters return those same lists.
    this.data = data;
    this.identifiers = identifiers;
  }

  @Override
  public List<TypedValue> getData() {
    return data;
  }

  @Override
  public List<TypedValue> getIdentifiers() {
    return identifiers;
  }
}
