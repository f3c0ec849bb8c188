/*
 * Registers five reference functions. Four of them pass an explicit boolean third argument to
 * register, and isreference uses the two-argument form.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.ref.Dereference;
import com.torneno.core.expr.fn.ref.DereferenceOnce;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.fn.ref.IsReference;
import com.torneno.core.expr.fn.ref.ReferenceToId;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions on references.
 */
public class ReferenceFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Dereference goes under its FN_ID constant with false. The plain name dereference goes to
    // DereferenceOnce with true, so the two names map to different classes.
    repository.register(Dereference.FN_ID, new Dereference(), false);
    repository.register("dereference", new DereferenceOnce(), true);
    repository.register("devariant_appian_internal", new Devariant(), true);
    repository.register(ReferenceToId.FN_ID, new ReferenceToId(), false);
    repository.register("isreference", new IsReference());
  }
}
