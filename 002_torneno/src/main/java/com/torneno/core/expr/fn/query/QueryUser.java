/*
 * Queries users through the extended user service, which is located by name. Each result row, a
 * map keyed by strings, becomes a dictionary typed value, and each identifier becomes a string
 * typed value. The function takes only a query, so the base class passes that query alone. Paging
 * and the total count come from the service's result page rather than from the request. The base
 * class then turns the start index back to 1-based.
 */
package com.torneno.core.expr.fn.query;

import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.ResultPageWithIdentifiers;
import com.torneno.common.query.Query;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QueryUser extends AbstractQueryExecutor {

    public QueryUser() {
        // Declares a single query argument, so params in executeQuery holds only the query.
        super(getTypeDataSubset(), getTypeQuery());
    }

    /**
     * Looks up the extended user service for the given service context.
     */
    @VisibleForTesting
    protected ExtendedUserService getExtendedUserService(ServiceContext sc) {
        // The service is fetched through ServiceLocator rather than the script context. Because
        // the method is protected, tests and subclasses can supply a different one.
        return (ExtendedUserService) ServiceLocator.getService(sc, "personalization-extended-user-service");
    }

    @Override
    protected DataSubset<TypedValue,TypedValue> executeQuery(
            AppianScriptContext context,
            ServiceContext sc,
            TypeService ts,
            Object... params)
            throws AppianException
    {
        // The only element is the query, already converted to 0-based paging by the base class.
        Query<TypedValue> query = (Query<TypedValue>)params[0];
        ExtendedUserService eus = getExtendedUserService(sc);
        return queryUser(sc, eus, query);
    }

    protected DataSubset<TypedValue,TypedValue> queryUser(
            ServiceContext sc,
            ExtendedUserService eus,
            Query<TypedValue> query)
    {
        ResultPageWithIdentifiers resultPage = eus.queryUsers(query);
        Map<String, Object>[] results = (Map<String, Object>[]) resultPage.getResults();
        List<TypedValue> data;
        List<TypedValue> identifiers;
        // A null or empty result gives empty data and identifier lists, and the identifiers array
        // is not read at all.
        if (results == null || results.length == 0) {
            data = Collections.emptyList();
            identifiers = Collections.emptyList();
        }
        else {
            data = Lists.newArrayListWithCapacity(results.length);
            for (Map<String,Object> row : results) {
                // A linked map keeps the columns in the order the service's row map iterates them.
                Map<TypedValue, TypedValue> tvRow = Maps.newLinkedHashMap();
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    TypedValue key = new TypedValue(AppianTypeLong.STRING, entry.getKey());
                    Object val = entry.getValue();
                    // Numbers become INTEGER through longValue, so 3.7 is stored as 3. Anything
                    // else, including null, is stored as STRING holding the raw object.
                    TypedValue value = val instanceof Number
                            ? new TypedValue(AppianTypeLong.INTEGER, ((Number)entry.getValue()).longValue())
                                    : new TypedValue(AppianTypeLong.STRING, entry.getValue());
                    tvRow.put(key, value);
                }
                data.add(new TypedValue(AppianTypeLong.DICTIONARY, tvRow));
            }

            // Identifiers are only read when there is at least one row.
            String[] ids = resultPage.getIdentifiers();
            identifiers = Lists.newArrayListWithCapacity(ids.length);
            for (String id : ids) {
                TypedValue identifier = new TypedValue(AppianTypeLong.STRING, id);
                identifiers.add(identifier);
            }
        }
        final PagingInfo pagingInfo = resultPage.getPagingInfo();
        // Paging comes from the service's result page rather than the request, and available items
        // is passed on as is. The start index is increased by one later in externalizeDataSubset.
        final TypedValueDataSubset typedValueDataSubset = new TypedValueDataSubset(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), pagingInfo.getSort(),
                resultPage.getAvailableItems(), data,identifiers);
        // Raw cast so the typed-value subset can be returned as DataSubset<TypedValue,TypedValue>.
        return (DataSubset) typedValueDataSubset;

    }
}
