/*
 * Registers nineteen complex number functions into a repository, each under a lowercase literal
 * name and each as a new instance built with no arguments. The module holds no state, so
 * registerFunctions builds the same set for whichever repository it is given. Most names carry the
 * im prefix; complex and imaginary are the exceptions in form, with imaginary written out in full.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.complex.Complex;
import com.torneno.core.expr.fn.complex.ImAbs;
import com.torneno.core.expr.fn.complex.ImArgument;
import com.torneno.core.expr.fn.complex.ImConjugate;
import com.torneno.core.expr.fn.complex.ImCos;
import com.torneno.core.expr.fn.complex.ImDiv;
import com.torneno.core.expr.fn.complex.ImExp;
import com.torneno.core.expr.fn.complex.ImLn;
import com.torneno.core.expr.fn.complex.ImLog10;
import com.torneno.core.expr.fn.complex.ImLog2;
import com.torneno.core.expr.fn.complex.ImPower;
import com.torneno.core.expr.fn.complex.ImProduct;
import com.torneno.core.expr.fn.complex.ImReal;
import com.torneno.core.expr.fn.complex.ImSin;
import com.torneno.core.expr.fn.complex.ImSqrt;
import com.torneno.core.expr.fn.complex.ImString;
import com.torneno.core.expr.fn.complex.ImSub;
import com.torneno.core.expr.fn.complex.ImSum;
import com.torneno.core.expr.fn.complex.Imaginary;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the complex number functions.
 */
public class ComplexFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // The registrations run in alphabetical order of their registered names, so a new function
    // belongs in the place its name sorts to, which keeps a missing or doubled name easy to spot.
    repository.register("complex", new Complex());
    repository.register("imabs", new ImAbs());
    repository.register("imaginary", new Imaginary());
    repository.register("imargument", new ImArgument());
    repository.register("imconjugate", new ImConjugate());
    repository.register("imcos", new ImCos());
    repository.register("imdiv", new ImDiv());
    repository.register("imexp", new ImExp());
    repository.register("imln", new ImLn());
    repository.register("imlog10", new ImLog10());
    repository.register("imlog2", new ImLog2());
    repository.register("impower", new ImPower());
    repository.register("improduct", new ImProduct());
    repository.register("imreal", new ImReal());
    repository.register("imsin", new ImSin());
    repository.register("imsqrt", new ImSqrt());
    repository.register("imstring", new ImString());
    repository.register("imsub", new ImSub());
    repository.register("imsum", new ImSum());
  }
}
