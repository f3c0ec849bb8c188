/*
 * Binds constant names to DoubleConstant objects, each holding one double fixed when registration
 * runs. Some values appear under two names. infinity and positiveinfinity both hold
 * Double.POSITIVE_INFINITY, and ramanujan_soldner and soldner are given the same literal.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.math.DoubleConstant;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the mathematical constants, each a function of no arguments.
 */
public class MathConstants implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("brun", new DoubleConstant(1.9021605823));
    repository.register("catalan", new DoubleConstant(0.915965594177219));
    repository.register("embree_trefethen", new DoubleConstant(0.70258));
    repository.register("erdos_borwein", new DoubleConstant(1.6066951524152917));
    repository.register("euler_mascheroni", new DoubleConstant(0.5772156649015329));
    repository.register("golden_ratio", new DoubleConstant(1.618033988749895));
    // infinity and positiveinfinity are separate instances with equal values.
    repository.register("infinity", new DoubleConstant(Double.POSITIVE_INFINITY));
    repository.register("landau_ramanujan", new DoubleConstant(0.7642236535892206));
    repository.register("legendre", new DoubleConstant(1.08366));
    repository.register("meiseel_mertens", new DoubleConstant(0.26149721284764277));
    // In Java, NaN == NaN is false, so code that compares against this value with == never matches
    // it; Double.isNaN is the test that detects it.
    repository.register("nan", new DoubleConstant(Double.NaN));
    repository.register("negativeinfinity", new DoubleConstant(Double.NEGATIVE_INFINITY));
    // pi comes from Math.PI rather than from a written literal.
    repository.register("pi", new DoubleConstant(Math.PI));
    repository.register("positiveinfinity", new DoubleConstant(Double.POSITIVE_INFINITY));
    repository.register("pythagoras", new DoubleConstant(1.4142135623730951));
    repository.register("ramanujan_soldner", new DoubleConstant(1.451369234883381));
    // soldner repeats the literal given to ramanujan_soldner, so the two must be edited together
    // to stay equal.
    repository.register("soldner", new DoubleConstant(1.451369234883381));
    repository.register("twin_prime_constant", new DoubleConstant(0.6601618158468696));
    repository.register("viswanath", new DoubleConstant(1.13198824));
  }
}
