/*
 * Runs user queries for the user record after passing any criteria through CriteriaValidator. The
 * check uses the user-record provider, and the property validator maps the record id field to the
 * user ID field. Queries without criteria are handed to the inherited user query unchanged.
 */
package com.torneno.core.expr.server.fn.query;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.CriteriaValidator;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;

public class QueryUserRecord extends QueryUser {
  @Override
  protected DataSubset<TypedValue, TypedValue> queryUser(ServiceContext sc, ExtendedUserService eus, Query<TypedValue> query) {
    if (null != query) {
      Criteria c = query.getCriteria();
      if (null != c) {
        // The builder starts from the original query, and only its criteria are replaced by the
        // validated result.
        Query.Builder<TypedValue> builder = TypedValueQuery.builder(query);
        Criteria criteria = CriteriaValidator.validateCriteria(UserRecordCriteriaValidatorProvider.getInstance(),
                UserRecordFilterPropertyValidator.getInstance(), c);
        builder.criteria(criteria);
        query = builder.build();
      }
    }
    return super.queryUser(sc, eus, query);
  }
}
