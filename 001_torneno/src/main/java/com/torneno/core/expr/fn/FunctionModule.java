package com.torneno.core.expr.fn;

import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * A group of functions registered together. A repository is made of modules: it calls
 * {@link #registerFunctions} on each, and the module registers every function it holds under its
 * names, for example {@code repository.register("upper", new Upper())} or, for a function of the
 * sys domain, {@code repository.register(Fn.FN_ID, new Fn())}. A function registered by plain name
 * or in the fn domain must not be system only and its name must be on the repository's list of
 * allowed function names; each instance is registered under one id only.
 */
public interface FunctionModule {

  void registerFunctions(GenericFunctionRepository repository);
}
