/*
 * Computes per-element validation data for a list of XSD element records that describe a data
 * type's fields. The single argument must be exactly a list of the DatatypeXsdElement type. Each
 * record is wrapped in an XsdElementRecordAdapter, and names are checked for duplicates across the
 * whole list. Each adapter then yields an XsdElementGridDataAdapter, and its dictionary becomes
 * one entry of the returned list, in input order.
 */
package com.torneno.core.expr.fn.dtd;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DatatypeXsdElement;
import com.google.common.collect.Maps;

import java.util.Map;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Given an array of XsdElements, returns an array of additional grid data for
 * each of the XsdElements in the array. This grid data is returned in the form
 * of Dictionaries.
 */
public class DatatypeXsdElementsGridDataFunction extends Function {
  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext asc) throws ScriptException {
    check(v, 1, 1);
    Value<?> elementsValue = v[0];
    Type elementsListType = Type.getType(DatatypeXsdElement.QNAME).listOf();
    // Any other value type, including a single element or a list of another type, is rejected
    // before any record is read.
    if (!elementsListType.equals(elementsValue.getType())) {
      throw new IllegalArgumentException("Invalid type: " + elementsValue.getType() + "; expected " + elementsListType);
    }
    TypeService typeService = asc.getTypeService();
    Record[] elementsRecords = (Record[]) elementsValue.getValue();
    XsdElementRecordAdapter[] adapters = adapters(elementsRecords, typeService);
    // Marks a name true the first time it is seen and false on any later sighting, so every
    // element sharing a name ends up false; for names a, b, a the map ends as a=false, b=true.
    // Null names are counted like any other key.
    Map<String, Boolean> isUnique = Maps.newHashMapWithExpectedSize(adapters.length);
    for (XsdElementRecordAdapter adapter : adapters) {
      String name = adapter.getName();
      isUnique.put(name, !isUnique.containsKey(name));
    }
    Dictionary[] dataDictionaries = new Dictionary[adapters.length];
    for (int i = 0; i < adapters.length; i++) {
      boolean nameIsUnique = isUnique.get(adapters[i].getName());
      dataDictionaries[i] = adapters[i].getGridData(nameIsUnique).getDictionary();
    }
    return Type.LIST_OF_DICTIONARY.valueOf(dataDictionaries);
  }

  private XsdElementRecordAdapter[] adapters(Record[] records, TypeService typeService) {
    XsdElementRecordAdapter[] adapters = new XsdElementRecordAdapter[records.length];
    for (int i = 0; i < adapters.length; i++) {
      adapters[i] = XsdElementRecordAdapter.adapter(records[i], typeService);
    }
    return adapters;
  }
}
