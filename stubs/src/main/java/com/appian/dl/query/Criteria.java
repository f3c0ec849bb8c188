package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.Criteria): a condition
 * that rows must meet, a filter, a search or a logical combination of conditions.
 */
public interface Criteria {
}
