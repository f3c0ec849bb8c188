/*
 * Registers twelve functions that convert numbers among binary, octal, decimal and hexadecimal,
 * one for each ordered pair of the four bases. Each name is the source base, then the digit 2,
 * then the target base, and each name gets its own instance. The module holds no state.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.base.Bin2Dec;
import com.torneno.core.expr.fn.base.Bin2Hex;
import com.torneno.core.expr.fn.base.Bin2Oct;
import com.torneno.core.expr.fn.base.Dec2Bin;
import com.torneno.core.expr.fn.base.Dec2Hex;
import com.torneno.core.expr.fn.base.Dec2Oct;
import com.torneno.core.expr.fn.base.Hex2Bin;
import com.torneno.core.expr.fn.base.Hex2Dec;
import com.torneno.core.expr.fn.base.Hex2Oct;
import com.torneno.core.expr.fn.base.Oct2Bin;
import com.torneno.core.expr.fn.base.Oct2Dec;
import com.torneno.core.expr.fn.base.Oct2Hex;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that convert numbers between bases.
 */
public class BaseConversionFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Names match the classes one to one, and no aliases are registered here.
    repository.register("bin2dec", new Bin2Dec());
    repository.register("bin2hex", new Bin2Hex());
    repository.register("bin2oct", new Bin2Oct());
    repository.register("dec2bin", new Dec2Bin());
    repository.register("dec2hex", new Dec2Hex());
    repository.register("dec2oct", new Dec2Oct());
    repository.register("hex2bin", new Hex2Bin());
    repository.register("hex2dec", new Hex2Dec());
    repository.register("hex2oct", new Hex2Oct());
    repository.register("oct2bin", new Oct2Bin());
    repository.register("oct2dec", new Oct2Dec());
    repository.register("oct2hex", new Oct2Hex());
  }
}
