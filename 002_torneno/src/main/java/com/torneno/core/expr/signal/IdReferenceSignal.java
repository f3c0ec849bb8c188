/*
 * A non-propagating signal for a reference to an id, which reevaluates by evaluating its update
 * tree in the given context. The constructor records the id's domain name. Binding to this signal
 * uses that domain to choose a VariableSignal, falling back to the superclass logic with a rebuilt
 * builder. Its tree implements IsVariable and answers referable queries from the update, which it
 * casts to Variable.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsVariable;
import com.torneno.core.expr.tree.Variable;

/**
 * Handles capturing and reevaluating id dependencies as a Signal.
 * <p>
 * The related ID might not be bindable, so the bindingDomainName is stored in this class in order to be able to
 * find the bindable.
 */
final class IdReferenceSignal extends NonPropagatingSignal {
  /**
   * The referable methods cast update to Variable, so this tree assumes the update is a Variable.
   */
  private final class IdReferenceSignalTree extends SignalTree implements IsVariable {
    public IdReferenceSignalTree() {
      super(IdReferenceSignal.this);
    }

    public IdReferenceSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new IdReferenceSignalTree(lexicalEvalPath, lexicalContext, this);
    }

    @Override
    public Referable getReferable(AppianScriptContext context) {
      return ((Variable)update).getReferable(context);
    }

    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return ((Variable)update).isValidReferable(context);
    }
  }

  private final String bindingDomainName;

  public IdReferenceSignal(SignalBuilder builder) {
    super(builder);

    Id id = builder.getId();
    // A null id leaves the domain name null.
    bindingDomainName = id == null ? null : id.getDomain().getDomainName();
  }

  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return update.eval(evalPath, context);
  }

  @Override
  public SignalTree signalTree() {
    return new IdReferenceSignalTree();
  }

  String getBindingDomainName() {
    return bindingDomainName;
  }

  @Override
  protected Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    // try to create a new VariableSignal of the type matching the binding's domain
    Domain domain = Domain.getDomain(bindingDomainName);
    // The domain-based VariableSignal is created with this signal as the bound signal; a null
    // result means the domain supplied no matching variable signal.
    Signal signal = VariableSignal.newSignalBasedOnDomain(builder.boundSignal(this), domain);

    // The fallback builder copies source, update, context, args and both binding ids but never
    // sets a bound signal.
    SignalBuilder rootBuilder = SignalBuilder
      .init(builder.getSource(), builder.getUpdate(), builder.getContext())
      .args(builder.getArgs())
      .loadBindingId(builder.getLoadBindingId())
      .withBindingId(builder.getWithBindingId());

    return signal != null ? signal : super.newSignalBasedOnBoundSignal(rootBuilder);
  }

  @Override
  public long sizeOf() {
    // Adds the size of the stored domain name string.
    return MemoryMeasurer
      .measurement(super.sizeOf())
      .addString(bindingDomainName)
      .getSize();
  }
}
