/*
 * Evaluates a keyword-only expression function that runs an object query and returns one page of
 * results as a DataSubset value. eval0 converts the first argument into a TypedValueQuery and
 * filters objects by its criteria. It fetches only the projected properties plus the id, then
 * packs the dictionaries, their string ids, the paging and sort settings and the total count into
 * a DataSubset record. Positional calls reach eval, which always throws.
 */
package com.torneno.core.expr.fn.object;

import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Projection;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.object.AppianObjectSelectionFilterImpl;
import com.torneno.object.selector.SelectContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import com.torneno.core.expr.exceptions.ScriptException;

public class ObjectGetQuery extends Function {

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {

    check(value, 0, 1);
    TypedValue tv = API.valueToTypedValue(value[0]);
    TypedValueQuery query;
    try {
      // Any conversion failure is rethrown as AppianObjectRuntimeException with the cause
      // attached.
      query = JaxbConverter.toObject(tv, TypedValueQuery.class, context.findServiceMatch(context.getServiceContext(), TypeService.class));
    } catch (Exception e) {
      throw new AppianObjectRuntimeException("Unable to process Query", e);
    }
    Criteria criteria = query.getCriteria();

    AppianObjectSelectionFilterImpl filteredSelection = new AppianObjectSelectionFilterImpl(criteria, new SelectContext(context));

    PagingInfo pagingInfo = query.getPagingInfo();
    Projection projection = query.getProjection();
    List<Column> columns = projection.getColumns();
    // A set collapses columns that map to the same property, so each property is requested once.
    Set<ObjectPropertyName> names = Sets.newHashSetWithExpectedSize(columns.size());
    for (Column column : columns) {
      ObjectPropertyName property = ObjectPropertyName.getPropertyNameByExpressionName(column.getField());
      names.add(property);
    }
    // The id is added whether or not it was projected, because the loop below reads each
    // dictionary's "id" entry to build the identifiers.
    names.add(ObjectPropertyName.ID);
    ResultPage resultPage = filteredSelection.getDictionaries(pagingInfo, names.toArray(new ObjectPropertyName[names.size()]));

    Dictionary[] dictionaries = (Dictionary[]) resultPage.getResults();
    int dictionariesLength = dictionaries.length;
    Variant[] objects = new Variant[dictionariesLength];
    Variant[] identifiers = new Variant[dictionariesLength];

    List<SortInfo> listOfSortInfo = pagingInfo.getSort();

    int startIndex = pagingInfo.getStartIndex();
    int batchSize = pagingInfo.getBatchSize();

    // Entry i of objects and of identifiers come from the same dictionary, so the two arrays stay
    // aligned; the id is turned into a string with toString.
    for (int i = 0; i < dictionariesLength; i++) {
      Dictionary dictionary = dictionaries[i];
      objects[i] = new Variant(Type.DICTIONARY.valueOf(dictionary));
      Value stringId = Type.STRING.valueOf(dictionary.getValue("id").toString());
      identifiers[i] = new Variant(stringId);
    }

    Type sortInfoType = Type.getType(SortInfo.QNAME);
    int listOfSortInfoSize = listOfSortInfo.size();
    Record[] listOfSortInfoRecords = new Record[listOfSortInfoSize];
    // Each SortInfo becomes a record of its field and direction as an integer. For example, field
    // "name" ascending gives {"name", 1}, and descending gives {"name", 0}.
    for (int i = 0; i < listOfSortInfoSize; i++) {
      SortInfo sortInfo = listOfSortInfo.get(i);
      String field = sortInfo.getField();
      boolean ascending = sortInfo.isAscending();
      Object[] fields = { field, ascending ? Integer.valueOf(1) : Integer.valueOf(0) };
      listOfSortInfoRecords[i] = new Record(sortInfoType, fields);
    }

    // The available item count is narrowed to an int for the DataSubset totalCount field.
    int totalCount = (int) resultPage.getAvailableItems();
    // Fields are given by position, in this order: start index, batch size, sort records, total
    // count, data and identifiers.
    Object dataSubsetFields = new Object[] { startIndex, batchSize, listOfSortInfoRecords, totalCount, objects, identifiers };
    Type dataSubsetType = Type.getType(DataSubset.QNAME);
    return dataSubsetType.valueOf(new Record(dataSubsetType, dataSubsetFields));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Positional calls are rejected with KEYWORD_MIXED_WITH_NON_KEYWORD, naming this function.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }

}
