/*
 * Runs a query expression function by turning its query argument into a typed query, passing it to
 * a subclass's executeQuery, and turning the returned data subset back into a core value. The
 * query is the last parameter. With two parameters, the first is handed to the subclass unchanged.
 * On the way in, the query's 1-based start index becomes 0-based. On the way out, the result's
 * start index is shifted back up by one, so callers see 1-based paging in both directions. The two
 * type lookups are cached in static fields the first time they are requested.
 */
package com.torneno.core.expr.fn.query;

import com.torneno.common.dml.Dml;
import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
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

abstract class AbstractQueryExecutor extends Signature {

    /**
     * Filled in on the first call to the matching getter and reused after that.
     */
    private static Type<Object> typeQuery;
    private static Type<Object> typeDataSubset;

    public AbstractQueryExecutor(
            Type returnType,
            Type... signature)
    {
        super(returnType, signature);
    }

    protected static Type<Object> getTypeQuery() {
        if (null == typeQuery) {
            typeQuery = Type.getType(com.torneno.common.query.Query.QNAME);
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
    protected Value op(
            boolean[] scalar,
            Value[] params,
            AppianScriptContext context)
    {
        // One parameter means the query is the only argument. Two parameters means the first is
        // left for the subclass and the second is the query.
        Value vQuery = (params.length == 1 ? params[0] : params[1]);
        ServiceContext sc = context.getServiceContext();
        TypeService ts = context.findServiceMatch(sc, TypeService.class);
        com.torneno.common.query.Query<TypedValue> query;
        try {
            // If the value cannot be converted to a TypedValueQuery, it is reported as an
            // expression error with the message "Invalid Query Parameter".
            TypedValue tv = (TypedValue) API.valueToTypedValue(vQuery);
            query = JaxbConverter.toObject(tv, TypedValueQuery.class, ts);
        } catch (JaxbConversionException e) {
            throw new ExpressionRuntimeException(e, "Invalid Query Parameter");
        }
        PagingInfo pagingInfo = query.getPagingInfo();
        // Copies the query and replaces only its paging with the 0-based version. A missing paging
        // info or a start index below 1 throws here, before any subclass code runs.
        com.torneno.common.query.Query<TypedValue> q = TypedValueQuery.builder(query).page(internalizePagingInfo(pagingInfo)).build();
        try {
            // Both branches call the same varargs method. The subclass receives [q] for one
            // parameter, or [params[0], q] for two, so the query is always the last element.
            DataSubset<TypedValue,TypedValue> result = (params.length == 1
                    ? this.executeQuery(context, sc, ts, q)
                            : this.executeQuery(context, sc, ts, params[0], q));
            // Turns the subclass's 0-based start index back into a 1-based one before the value is
            // built.
            DataSubset<TypedValue,TypedValue> xResult = externalizeDataSubset(result);
            return DataSubsetImpl.toCoreValue(xResult, ts);
        } catch (AppianException e) {
            // Only checked AppianExceptions are wrapped here. Runtime exceptions, such as those
            // thrown by internalizePagingInfo, propagate unchanged.
            throw new ExpressionRuntimeException(e);
        }
    }

    /**
     * Subclasses receive the internalized query as the last element of params, optionally preceded
     * by the first function argument as a Value.
     */
    protected abstract DataSubset<TypedValue,TypedValue> executeQuery(
            AppianScriptContext context,
            ServiceContext sc,
            TypeService ts,
            Object... params)
            throws AppianException;

    /**
     * Validates paging and converts it to 0-based; for example, a start index of 11 becomes 10.
     * The batch size and sort are kept as they are.
     */
    private PagingInfo internalizePagingInfo(PagingInfo pi) {
        if (null == pi) {
            throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_NULL_PAGING_INFO);
        }
        int si = pi.getStartIndex();
        int minStartIndex = 1;
        if (si < minStartIndex) {
            throw new AppianRuntimeException(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL, si, minStartIndex);
        }
        // convert the 1-based start index to 0-based
        si = Dml.max(-1, pi.getStartIndex() - 1);
        return new PagingInfo(si, pi.getBatchSize(), pi.getSort());
    }

    /**
     * Inverse of the conversion in internalizePagingInfo: a 0-based start index of 10 from the
     * executor is reported as 11.
     */
    private static int externalizeStartIndex(int startIndex) {
        ++startIndex;
        return startIndex;
    }


    @SuppressWarnings({ "rawtypes", "unchecked" })
    private DataSubset<TypedValue,TypedValue> externalizeDataSubset(DataSubset<TypedValue,TypedValue> result) {
        return (DataSubset)(
                new TypedValueDataSubset(
                        externalizeStartIndex(result.getStartIndex()),
                        result.getBatchSize(),
                        result.getSort(),
                        result.getTotalCount(),
                        result.getData(),
                        result.getIdentifiers()));
    }
}
