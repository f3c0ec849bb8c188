/*
 * Marker type for the transactional evaluator; it declares no methods.
 */
package com.torneno.sail;

public interface TransactionalEvaluator {
}
