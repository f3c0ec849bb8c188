/*
 * Registers fifteen trigonometric functions: sine, cosine and tangent, their inverses, their
 * hyperbolic forms and the inverse hyperbolic forms, plus a two-argument arctangent and the
 * conversions between degrees and radians. Each lower-case name maps to a new instance of the
 * class of the same name. The module keeps no state.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.trig.Acos;
import com.torneno.core.expr.fn.trig.Acosh;
import com.torneno.core.expr.fn.trig.Asin;
import com.torneno.core.expr.fn.trig.Asinh;
import com.torneno.core.expr.fn.trig.Atan;
import com.torneno.core.expr.fn.trig.Atan2;
import com.torneno.core.expr.fn.trig.Atanh;
import com.torneno.core.expr.fn.trig.Cos;
import com.torneno.core.expr.fn.trig.Cosh;
import com.torneno.core.expr.fn.trig.Degrees;
import com.torneno.core.expr.fn.trig.Radians;
import com.torneno.core.expr.fn.trig.Sin;
import com.torneno.core.expr.fn.trig.Sinh;
import com.torneno.core.expr.fn.trig.Tan;
import com.torneno.core.expr.fn.trig.Tanh;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the trigonometric functions.
 */
public class TrigonometryFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("acos", new Acos());
    repository.register("acosh", new Acosh());
    repository.register("asin", new Asin());
    repository.register("asinh", new Asinh());
    repository.register("atan", new Atan());
    // atan2 is a class of its own, separate from atan.
    repository.register("atan2", new Atan2());
    repository.register("atanh", new Atanh());
    repository.register("cos", new Cos());
    repository.register("cosh", new Cosh());
    // degrees and radians sit between the cosine and sine groups only because the names are in
    // alphabetical order.
    repository.register("degrees", new Degrees());
    repository.register("radians", new Radians());
    repository.register("sin", new Sin());
    repository.register("sinh", new Sinh());
    repository.register("tan", new Tan());
    repository.register("tanh", new Tanh());
  }
}
