/*
 * Runs a user query through the extended user service and turns the result page into a typed-value
 * data subset. executeQuery takes the query from the first parameter, looks up the service and
 * calls queryUser. Subclasses can override queryUser to alter the query before delegating back
 * here. Each result row becomes a dictionary that maps string keys to integer or string values,
 * and identifiers are converted alongside. Paging, sort and the total count are taken from the
 * result page.
 */
package com.torneno.core.expr.server.fn.query;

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
  
  /**
   * Declares a data subset as the output type and a query as the single input, both passed to
   * AbstractQueryExecutor.
   */
  public QueryUser () {
    super(
      // data subset output
      getTypeDataSubset(),
      
      // query input
      getTypeQuery());
  }

  /**
   * The service is looked up by name on each call. The method is overridable so tests can supply
   * their own service.
   */
  @VisibleForTesting
  protected ExtendedUserService getExtendedUserService(final ServiceContext sc) {
    return (ExtendedUserService) ServiceLocator.getService(sc, "personalization-extended-user-service");
  }

  @Override
  @SuppressWarnings("unchecked")
  protected DataSubset<TypedValue, TypedValue> executeQuery(AppianScriptContext context, ServiceContext sc, TypeService ts,
      Object... params) throws AppianException {
    // The query is expected as the first parameter. A non-Query argument fails here with
    // ClassCastException.
    Query<TypedValue> query = (Query<TypedValue>)params[0];
    return queryUser(sc, getExtendedUserService(sc), query);
  }

  @SuppressWarnings("unchecked")
  protected DataSubset<TypedValue, TypedValue> queryUser(ServiceContext sc, ExtendedUserService eus, Query<TypedValue> query) {

    // run the user query
    ResultPageWithIdentifiers resultPage = eus.queryUsers(query);

    // convert the results from map to list of maps of typed values
    Map<String, Object>[] results = (Map<String, Object>[]) resultPage.getResults();
    
    List<TypedValue> data;
    List<TypedValue> identifiers;
    // Null or empty results give empty immutable lists, and the identifiers are not read in that
    // case.
    if (results == null || results.length == 0) {
      data = Collections.emptyList();
      identifiers = Collections.emptyList();
    } else {
      data = Lists.newArrayListWithCapacity(results.length);
      for (Map<String, Object> row : results) {
        // A LinkedHashMap keeps each row's columns in the order the service's map iterates them.
        Map<TypedValue, TypedValue> tvRow = Maps.newLinkedHashMap();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
          TypedValue key = new TypedValue(AppianTypeLong.STRING, entry.getKey());

          // numeric values are returned as integer-typed longs, everything else as strings
          Object val = entry.getValue();
          // Any Number is narrowed with longValue, so 2.7 becomes integer 2. Null and all other
          // objects are wrapped as strings.
          TypedValue value = (val instanceof Number)
            ? new TypedValue(AppianTypeLong.INTEGER, ((Number) entry.getValue()).longValue())
            : new TypedValue(AppianTypeLong.STRING, entry.getValue());

          tvRow.put(key, value);
        }
        data.add(new TypedValue(AppianTypeLong.DICTIONARY, tvRow));
      }


      // convert the identifiers into typed values
      String[] ids = resultPage.getIdentifiers();
      
      identifiers = Lists.newArrayListWithCapacity(ids.length);
      for (String id : ids) {
        TypedValue identifier = new TypedValue(AppianTypeLong.STRING, id);
        identifiers.add(identifier);
      }
    }
    
    // create the output object
    PagingInfo pagingInfo = resultPage.getPagingInfo();

    // Start index, batch size and sort come from the page's paging info rather than the incoming
    // query, and the total comes from getAvailableItems.
    TypedValueDataSubset typedValueDataSubset =  new TypedValueDataSubset(
        pagingInfo.getStartIndex(), 
        pagingInfo.getBatchSize(), 
        pagingInfo.getSort(), 
        resultPage.getAvailableItems(), 
        data, 
        identifiers);
    // A raw cast lets the concrete TypedValueDataSubset be returned as the generic DataSubset
    // type.
    return (DataSubset) typedValueDataSubset;
  }
}
