/*
 * Base for query expression functions. op takes the query argument, which is the only parameter or
 * the second of two, and converts it from a typed value into a Query. It then shifts the query's
 * paging start index from 1-based to 0-based and passes the rebuilt query to the subclass's
 * executeQuery, adding the first parameter when there are two. The returned data subset gets its
 * start index shifted back to 1-based and is converted into an expression value. The two Type
 * lookups are cached in static fields after their first use.
 */
package com.torneno.core.expr.server.fn.query;

import com.torneno.common.dml.Dml;
import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Abstract Class for Query functions
 */
abstract class AbstractQueryExecutor extends Signature {

  /**
   * Stays null until getTypeQuery first runs, and the same holds for typeDataSubset with
   * getTypeDataSubset.
   */
  private static Type<Object> typeQuery;
  private static Type<Object> typeDataSubset;

  public AbstractQueryExecutor(Type returnType, Type... signature) {
    super(returnType, signature);
  }

  protected static Type<Object> getTypeQuery() {
    if (null == typeQuery) {
      typeQuery = Type.getType(Query.QNAME);
    }

    return typeQuery;
  }

  protected static Type<Object> getTypeDataSubset() {
    if (null == typeDataSubset) {
      typeDataSubset = Type.getType(TypedValueDataSubset.QNAME);
    }

    return typeDataSubset;
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    // With two parameters, the first goes to executeQuery unchanged, and for QueryEntity that is
    // the data store entity.
    Value vQuery = params.length == 1 ? params[0] : params[1];

    ServiceContext sc = context.getServiceContext();
    TypeService ts = context.findServiceMatch(sc, TypeService.class);
    Query<TypedValue> query;
    try {
      // Only conversion failures are mapped to the "Invalid Query Parameter" error.
      TypedValue tv = (TypedValue) API.valueToTypedValue(vQuery);
      query = JaxbConverter.toObject(tv, TypedValueQuery.class, ts);
    } catch (JaxbConversionException e) {
      throw new ExpressionRuntimeException(e, "Invalid Query Parameter");
    }

    PagingInfo pagingInfo = query.getPagingInfo();
    // The query is rebuilt with only its paging replaced, so a requested start index of 1 reaches
    // the executor as 0.
    Query<TypedValue> q = TypedValueQuery.builder(query).page(internalizePagingInfo(pagingInfo)).build();

    try {
      // Checked failures from the executor are rethrown as expression runtime errors.
      DataSubset<TypedValue, TypedValue> result = params.length == 1 ? executeQuery(context, sc, ts, q) : executeQuery(context, sc, ts, params[0], q);
      // convert from 0-based start to 1-based start
      DataSubset<TypedValue, TypedValue> xResult = externalizeDataSubset(result);
      return DataSubsetImpl.toCoreValue(xResult, ts);
    } catch (AppianException e) {
      throw new ExpressionRuntimeException(e);
    }
  }

  // the query passed in has its paging start index already converted to 0-based
  protected abstract DataSubset<TypedValue, TypedValue> executeQuery(AppianScriptContext context, ServiceContext sc, TypeService ts, Object... params)
      throws AppianException;

  /**
   * Throws if paging info is missing or its start index is below 1. Otherwise it returns a copy
   * with the start index reduced by one and the batch size and sort kept. For example, start 11
   * with batch 10 becomes start 10, which is the eleventh row counting from zero.
   */
  private PagingInfo internalizePagingInfo(PagingInfo pi) {
    if (null == pi) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_NULL_PAGING_INFO);
    }

    // Convert from 1-based index to 0-based index
    int si = pi.getStartIndex();

    // Reject start indexes below 1; otherwise the decrement below
    // would shift the start index down to -1.
    final int minStartIndex = 1;
    if (si < minStartIndex) {
      throw new AppianRuntimeException(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL, si, minStartIndex);
    }
    si = Dml.max(-1, pi.getStartIndex() - 1);

    // Create adjusted paging info
    return new PagingInfo(si, pi.getBatchSize(), pi.getSort());
  }

  /**
   * This is the inverse of internalizePagingInfo, so a result starting at 0 is reported as 1.
   */
  private static int externalizeStartIndex(int startIndex) {
    // startIndex is 0-based index
    // convert from 0-based index to 1-based index
    startIndex++;
    return startIndex;
  }

  private DataSubset<TypedValue, TypedValue> externalizeDataSubset(DataSubset<TypedValue, TypedValue> result) {
    // Rebuilds the subset with only the start index changed, and reuses the total count, data and
    // identifiers. The raw cast lets the TypedValueDataSubset be returned as the generic
    // DataSubset type.
    return (DataSubset) new TypedValueDataSubset(
        externalizeStartIndex(result.getStartIndex()), result.getBatchSize(),
        result.getSort(), result.getTotalCount(), result.getData(), result.getIdentifiers());
  }
}
