/*
 * Registers seven hashing functions under lower-case names that match their classes, each as a
 * fresh no-argument instance.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.security.Md5;
import com.torneno.core.expr.fn.security.Sha;
import com.torneno.core.expr.fn.security.Sha1;
import com.torneno.core.expr.fn.security.Sha224;
import com.torneno.core.expr.fn.security.Sha256;
import com.torneno.core.expr.fn.security.Sha384;
import com.torneno.core.expr.fn.security.Sha512;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the hashing functions.
 */
public class SecurityFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("md5", new Md5());
    // sha and sha1 are separate classes registered under separate names, and nothing here makes
    // one an alias of the other.
    repository.register("sha", new Sha());
    repository.register("sha1", new Sha1());
    repository.register("sha224", new Sha224());
    repository.register("sha256", new Sha256());
    repository.register("sha384", new Sha384());
    repository.register("sha512", new Sha512());
  }
}
