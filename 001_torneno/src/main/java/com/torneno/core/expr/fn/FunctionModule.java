package com.torneno.core.expr.fn;

import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * A group of functions registered together. A repository is made of modules: it calls
 * {@link #registerFunctions} on each, and the module registers every function it holds under its
 * names, for example {@code repository.register("upper", new Upper())}.
 */
public interface FunctionModule {

  void registerFunctions(GenericFunctionRepository repository);
}
