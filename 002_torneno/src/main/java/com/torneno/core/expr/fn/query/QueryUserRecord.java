/*
 * Runs the user query after rewriting its criteria with the user-record criteria provider and
 * filter property validator. Filters on the record id field are redirected to the user id field,
 * and filter operators are accepted without checks. A null query, or one with no criteria, is
 * passed on unchanged.
 */
package com.torneno.core.expr.fn.query;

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
        if (null != query){
            Criteria c = query.getCriteria();
            if (null != c){
                com.torneno.common.query.Query.Builder<TypedValue> builder = TypedValueQuery.builder(query);
                // The validated criteria replace the original ones. The builder copies every other
                // part of the query, paging included, from the original.
                Criteria criteria = CriteriaValidator.validateCriteria(UserRecordCriteriaValidatorProvider.getInstance(), UserRecordFilterPropertyValidator.getInstance(), c);
                builder.criteria(criteria);
                query = builder.build();
            }
        }

        return super.queryUser(sc, eus, query);
     }
}
