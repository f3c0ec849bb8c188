package com.torneno.common.query;

/**
 * A condition of a query: a {@link Filter}, a {@link LogicalExpression} combining conditions, or a
 * full-text search.
 */
public interface Criteria {
}
