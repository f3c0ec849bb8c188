/*
 * Holds one page of paged results and converts such pages between the TypedValue form and the core
 * Value and Record form. fromCoreValue reads a record's fields by name, defaulting missing counts
 * to 0 and turning Variant arrays into TypedValue lists. toTypedValue and toCoreValue go the other
 * way, building positional arrays in the order startIndex, batchSize, sort, totalCount, data,
 * identifiers. Null sort entries are dropped in each direction, while null data or identifier
 * lists stay null.
 */
package com.torneno.common.paging;

import com.torneno.core.API;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class DataSubsetImpl<T, I> extends DataSubset<T, I> {

  /**
   * Set only through setData; neither constructor assigns this field or identifiers.
   */
  private List<T> data;
  private List<I> identifiers;

  /**
   * Copies start index, batch size and sort from the paging request, so pagingInfo must not be
   * null.
   */
  public DataSubsetImpl(PagingInfo pagingInfo, int totalCount, List<T> data, List<I> identifiers) {
    this(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), pagingInfo.getSort(), totalCount, data, identifiers);
  }

  public DataSubsetImpl(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<T> data, List<I> identifiers) {
    super(startIndex, batchSize, sort, totalCount, data, identifiers);
  }

  @Override
  public List<T> getData() {
    return data;
  }

  @Override
  public List<I> getIdentifiers() {
    return identifiers;
  }

  protected void setData(List<T> data) {
    this.data = data;
  }

  protected void setIdentifiers(List<I> identifiers) {
    this.identifiers = identifiers;
  }

  /** Create instance of DataSubset from Value
   *
   * @param value a Value containing a record.
   * @return a new DataSubset instance based on the contents of "value"
   */
  public static TypedValueDataSubset fromCoreValue(Value<?> value, TypeService typeService) {
    // A null Value, or a Value wrapping null, yields null rather than an empty subset.
    if (null == value) {
      return null;
    }

    Object v = value.getValue();
    if (null == v) {
      return null;
    }

    // Anything that cannot be read by field name is rejected with InvalidTypeException.
    if (!(v instanceof FieldAddressable)) {
      throw new InvalidTypeException();
    }
    FieldAddressable r = (FieldAddressable) v;

    // Absent numeric fields default to 0, so a record without batchSize gives batchSize 0; a field
    // holding a non-Integer fails the cast with ClassCastException.
    Integer vStartIndex = (Integer) r.get("startIndex");
    int startIndex = vStartIndex == null ? 0 : vStartIndex;

    Integer vBatchSize = (Integer) r.get("batchSize");
    int batchSize = vBatchSize == null ? 0 : vBatchSize;

    Integer vTotalCount = (Integer) r.get("totalCount");
    int totalCount = vTotalCount == null ? 0 : vTotalCount;

    List<TypedValue> data = null;
    Object vData = r.get("data");
    if (null != vData) {
      Variant[] val = (Variant[]) vData;
      PortableTypedValue[] ptvResults = API.valueToTypedValue(val);
      // Arrays.copyOf with TypedValue[].class re-types the array; every element must be a
      // TypedValue, or an ArrayStoreException is thrown.
      TypedValue[] tvResults = Arrays.copyOf(ptvResults, ptvResults.length, TypedValue[].class);
      if (null != tvResults) {
        data = Lists.newArrayList(tvResults);
      }
    }

    // Same conversion as for data; an absent field leaves identifiers null instead of an empty
    // list.
    List<TypedValue> identifiers = null;
    Object vIdentifiers = r.get("identifiers");
    if (null != vIdentifiers) {
      Variant[] val = (Variant[]) vIdentifiers;
      PortableTypedValue[] ptvIdentifiers = API.valueToTypedValue(val);
      TypedValue[] tvIdentifiers = Arrays.copyOf(ptvIdentifiers, ptvIdentifiers.length, TypedValue[].class);
      if (null != tvIdentifiers) {
        identifiers = Lists.newArrayList(tvIdentifiers);
      }
    }

    List<SortInfo> sort = null;
    Object vSort = r.get("sort");
    if (null != vSort) {
      // We read Record[] here and then convert to List<SortInfo>.
      Record[] sortInfos = (Record[]) vSort;
      // Capacity is the raw array length, but null records are skipped, so the list can end up
      // shorter.
      sort = Lists.newArrayListWithCapacity(sortInfos.length);
      for (Record rsi : sortInfos) {
        if (null != rsi) {
          String field = (String) rsi.get("field");
          Integer ascending = (Integer) rsi.get("ascending");
          // Ascending is stored as an integer: 1 or any other nonzero value means ascending, while
          // 0 or an absent value means descending.
          boolean isAscending = null == ascending ? false : ascending != 0;
          SortInfo si = new SortInfo(field, isAscending);
          sort.add(si);
        }
      }
    }

    return new TypedValueDataSubset(startIndex, batchSize, sort, totalCount, data, identifiers);
  }

  public static TypedValue toTypedValue(DataSubset<TypedValue, TypedValue> dataSubset, TypeService typeService) {
    // Counts are widened to Long for the TypedValue form; for example, start index 20 becomes 20L.
    Long startIndex = Long.valueOf(dataSubset.getStartIndex());
    Long batchSize = Long.valueOf(dataSubset.getBatchSize());

    List<SortInfo> sortInfos = dataSubset.getSort();
    Object sortInfo = null;
    if (null != sortInfos) {
      List<Object[]> tvSortInfos = Lists.newArrayListWithCapacity(sortInfos.size());
      for (SortInfo si : sortInfos) {
        if (null != si) {
          // Each sort entry becomes a two-slot array of field name and 1L for ascending or 0L for
          // descending, mirroring the integer that fromCoreValue reads.
          tvSortInfos.add(new Object[] { si.getField(), Long.valueOf(si.isAscending() ? 1 : 0) });
        }
      }
      sortInfo = tvSortInfos.toArray(new Object[tvSortInfos.size()]);
    }

    Long totalCount = Long.valueOf(dataSubset.getTotalCount());
    Object data = dataSubset.getData() == null ? null : dataSubset.getData().toArray(new TypedValue[dataSubset.getData().size()]);
    Object identifiers = dataSubset.getIdentifiers() == null ? null : dataSubset.getIdentifiers().toArray(
            new TypedValue[dataSubset.getIdentifiers().size()]);

    // The values are positional, so their order must follow the fields of the type found under
    // QNAME.
    return new TypedValue(typeService.getTypeByQualifiedName(QNAME).getId(), new Object[] { startIndex, batchSize, sortInfo, totalCount, data, identifiers });
  }

  public static Value<?> toCoreValue(DataSubset<TypedValue, TypedValue> dataSubset, TypeService typeService) {
    // Counts go through Type.INTEGER so they carry the core integer representation.
    Integer startIndex = Type.INTEGER.valueOf(dataSubset.getStartIndex()).getValue();
    Integer batchSize = Type.INTEGER.valueOf(dataSubset.getBatchSize()).getValue();

    Type sortInfoType = Type.getType(SortInfo.QNAME);
    List<SortInfo> sortInfos = dataSubset.getSort();
    Record[] sortInfo = null;
    if (null != sortInfos) {
      List<Record> vSortInfos = Lists.newArrayListWithCapacity(sortInfos.size());
      for (SortInfo si : sortInfos) {
        if (null != si) {
          // Sort direction is written with the core boolean constants rather than a plain Java
          // boolean.
          vSortInfos.add(new Record(sortInfoType, new Object[] { si.getField(), Type.BOOLEAN.valueOf(si.isAscending() ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE).getValue() }));
        }
      }
      sortInfo = vSortInfos.toArray(new Record[vSortInfos.size()]);
    }

    Integer totalCount = Type.INTEGER.valueOf(dataSubset.getTotalCount()).getValue();

    Variant[] data = null;
    List<TypedValue> listOfData = dataSubset.getData();
    if (null != listOfData) {
      data = new Variant[listOfData.size()];
      int i = 0;
      for (TypedValue tv : listOfData) {
        // Each element is converted to a core value and wrapped in a Variant, matching the
        // Variant[] that fromCoreValue expects.
        data[i++] = new Variant(API.typedValueToValue(tv));
      }
    }

    Variant[] identifiers = null;
    List<TypedValue> listOfIdentifiers = dataSubset.getIdentifiers();
    if (null != listOfIdentifiers) {
      identifiers = new Variant[listOfIdentifiers.size()];
      int i = 0;
      for (TypedValue tv : listOfIdentifiers) {
        identifiers[i++] = new Variant(API.typedValueToValue(tv));
      }
    }

    Type dataSubsetType = Type.getType(QNAME);
    // Same positional order as in toTypedValue, here matched to the core type found under QNAME.
    Record result = new Record(dataSubsetType, new Object[] { startIndex, batchSize, sortInfo, totalCount, data, identifiers });

    return dataSubsetType.valueOf(result);
  }
}
