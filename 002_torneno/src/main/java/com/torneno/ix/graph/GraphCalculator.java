/*
 * An interface with no methods, implemented by GraphCalculatorIxImpl.
 */
package com.torneno.ix.graph;

public interface GraphCalculator {
}
