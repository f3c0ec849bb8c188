/*
 * Turns a list of XSD element records into grid dictionaries, one per record and in input order.
 * Each record is wrapped in an adapter built with the context's type service. A first pass over
 * the adapters' names records which names occur only once. A second pass asks each adapter for its
 * grid data and passes in whether its name is unique.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DatatypeXsdElement;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Returns grid display data, one dictionary per element, for a given list of
 * {@link com.torneno.type.cdt.DatatypeXsdElement} records.
 */
public class DatatypeXsdElementsGridDataFunction extends Function {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    Value<?> elementsValue = value[0];
    Type elementsListType = Type.getType(DatatypeXsdElement.QNAME).listOf();
    // Only an exact list of the DatatypeXsdElement type is accepted; a single record or any other
    // list type raises IllegalArgumentException.
    if (!elementsListType.equals(elementsValue.getType())) {
      throw new IllegalArgumentException("Invalid type: " + elementsValue.getType() +
          "; expected " + elementsListType);
    }
    TypeService typeService = context.getTypeService();
    Record[] elementsRecords = (Record[]) elementsValue.getValue();
    XsdElementRecordAdapter[] adapters = adapters(elementsRecords, typeService);
    Map<String, Boolean> isUnique = Maps.newHashMapWithExpectedSize(adapters.length);
    for (XsdElementRecordAdapter adapter : adapters) {
      String name = adapter.getName();
      // The first sighting of a name stores true and any later sighting overwrites it with false,
      // so names ["a","b","a"] end as a=false and b=true.
      isUnique.put(name, !isUnique.containsKey(name));
    }
    Dictionary[] dataDictionaries = new Dictionary[adapters.length];
    for (int i = 0; i < adapters.length; i++) {
      // Every entry that shares a duplicated name sees the same false flag, including the first
      // one.
      boolean nameIsUnique = isUnique.get(adapters[i].getName());
      dataDictionaries[i] = adapters[i].getGridData(nameIsUnique).getDictionary();
    }
    return Type.LIST_OF_DICTIONARY.valueOf(dataDictionaries);
  }

  /**
   * Builds one adapter per record, keeping indexes aligned with the input array.
   */
  private XsdElementRecordAdapter[] adapters(Record[] records, TypeService typeService) {
    XsdElementRecordAdapter[] adapters = new XsdElementRecordAdapter[records.length];
    for (int i = 0; i < adapters.length; i++) {
      adapters[i] = XsdElementRecordAdapter.adapter(records[i], typeService);
    }
    return adapters;
  }

}
