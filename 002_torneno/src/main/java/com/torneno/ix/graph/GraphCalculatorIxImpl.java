/*
 * Implements GraphCalculator, which declares no methods, so no members are needed.
 */
package com.torneno.ix.graph;

public class GraphCalculatorIxImpl implements GraphCalculator {
}
