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
 * A {@link Signal} that encapsulates an {@link Variable} in AST.
 * 
 */
final class VariableSignal extends AbstractSignal {
  
  /**
   * Tree view of this signal that still answers as a variable; referable lookups go to the
   * Variable held in update.
   */
  private final class VariableSignalTree extends SignalTree implements IsVariable {

    public VariableSignalTree() {
      super(VariableSignal.this);
    }

    public VariableSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      // A deferred copy keeps the lexical path and context and points back to this tree as its
      // source.
      return new VariableSignalTree(lexicalEvalPath, lexicalContext, this);
    }

    @Override
    public Referable getReferable(AppianScriptContext context) {
      return ((Variable) update).getReferable(context);
    }

    @Override
    public boolean isValidReferable(AppianScriptContext context) {
      return ((Variable) update).isValidReferable(context);
    }

  }
  
  
  private final Signal rootBoundSignal;
  private final String bindingDomainName;

  /**
   * Only an id that already has a registered binding gets a VariableSignal; an unbound id becomes
   * an IdReferenceSignal.
   */
  public static Signal newInstance(LiftedTree source, Variable update, AppianScriptContext context, Id withBindingId, Id loadBindingId) {
    Id id = update.getId();
    Signal boundSignal = context.getSignalRegistry().findBinding(id);
    SignalBuilder builder = SignalBuilder.init(source, update, context).withBindingId(withBindingId).loadBindingId(loadBindingId);
    if (boundSignal == null) {
      return new IdReferenceSignal(builder.id(id));
    }
    return new VariableSignal(builder.boundSignal(boundSignal));
  }
  
  private VariableSignal(final SignalBuilder builder) {
    super(builder);
    Signal boundSignal = builder.getBoundSignal();
    SignalPreconditions.checkNotNull(boundSignal);
    // A constant bound signal makes this one constant too, unless that bound signal is a load
    // binding.
    if (boundSignal.isConstant() && !((AbstractSignal) boundSignal.cast()).isLoadBinding()) {
      constant();
    }
    // Registering as a parent is what lets changes in the bound signal reach this signal.
    boundSignal.addParent(this);
    // Chains collapse here: root and domain are copied from the bound VariableSignal, so
    // rootBoundSignal is never itself a VariableSignal.
    if (boundSignal instanceof VariableSignal) {
      VariableSignal boundVariableSignal = boundSignal.cast();
      this.rootBoundSignal = boundVariableSignal.getRootBoundSignal();
      this.bindingDomainName = boundVariableSignal.getBindingDomainName();
    } else {
      // Only an IdReferenceSignal supplies a domain name; any other bound signal leaves it null.
      String domainName = null;
      if (boundSignal instanceof IdReferenceSignal) {
        domainName = ((IdReferenceSignal) boundSignal.cast()).getBindingDomainName();
      }
      this.bindingDomainName = domainName;
      this.rootBoundSignal = boundSignal;
    }
  }
  
  @Override
  protected void onChangePropagation0(final PropagationContext propagationContext) {
    SignalPreconditions.checkState(!isConstant(), "Cannot push updates to constant signal: " + this);
    if (isInitialized() && propagationContext.isChanged()) {
      // variable signals can be bound to variable signals, so need to propagate clearMemoValue() to bindee
      if (!isOnActiveEvalPath()) { // clear only if it is not active-eval to prevent clearing values while evaluating
        clearMemoValue();
      }
    }
    // Sends even when nothing changed, so parents still receive the cycle id and the changed flag.
    send(propagationContext.isChanged(), propagationContext.getPropagationCycleId());
  }

  @Override
  public Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Re-evaluates the Variable itself, which reads the value bound in the given context.
    return update.eval(evalPath, context);
  }
  
  @Override
  protected boolean hasComputationCost() {
    // VariableSignal is a fake signal that just proxies to the signal bound to the Variable in the given AppianScriptContext
    // so it should never have computational cost
    return false;
  }

  @Override
  public SignalTree signalTree() {
    return new VariableSignalTree();
  }
  
  /**
   * @return a reference to the root bound signal, i.e. the real signal at the end of a chain of
   * {@link VariableSignal} indirections.
   */
  final Signal getRootBoundSignal() {
    return rootBoundSignal;
  }
  
  String getBindingDomainName() {
    return bindingDomainName;
  }
  
  /**
   * Returns null for any other domain, including a null domain from an unknown binding domain
   * name.
   */
  final static Signal newSignalBasedOnDomain(SignalBuilder builder, Domain domain) {
    if (Domain.FN.equals(domain)) {
      return new FunctionSignal(builder);
    } else if (Domain.RULE.equals(domain) || Domain.SYS.equals(domain) || Domain.LAMBDA.equals(domain)) {
      return new RuleSignal(builder);
    } else if (Domain.TYPE.equals(domain)) {
      return new SpecialFunctionSignal(builder);
    }
    return null;
  }

  @Override
  protected Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    // Build a signal bound to this VariableSignal based on the binding domain so that this signal stays in the
    // dependency graph; otherwise fall back to the root bound signal.
    Signal signal = newSignalBasedOnDomain(builder.boundSignal(this), Domain.getDomain(bindingDomainName));
    AbstractSignal root = rootBoundSignal.cast();
    // The root builder copies source, update, context, args and binding ids but not the bound
    // signal, so the root binds as if called directly.
    SignalBuilder rootBuilder = SignalBuilder.init(builder.getSource(), builder.getUpdate(), builder.getContext())
        .args(builder.getArgs())
        .loadBindingId(builder.getLoadBindingId())
        .withBindingId(builder.getWithBindingId());
    // The root is asked only when the binding domain produced no signal.
    return signal != null ? signal : root.newSignalBasedOnBoundSignal(rootBuilder);
  }

  @Override
  final protected Signal effectiveSignalForTraversal() {
    // Traversal skips the whole VariableSignal chain and starts at the real signal.
    return getRootBoundSignal();
  }
  
  @Override
  protected StringBuilder appendStateAsStringForLogging(StringBuilder sb) {
    super.appendStateAsStringForLogging(sb);
    // Only the root's hash code is logged, which is enough to match it with that signal's own log
    // lines.
    return sb.append(" rootBoundSignal=").append(rootBoundSignal.hashCode());
  }
  
  @Override
  public long sizeOf() {
    return MemoryMeasurer.measurement(super.sizeOf())
        .addString(bindingDomainName)
        .addObjectFields(1) // rootBoundSignal reference
        .getSize();
  }

  @Override
  protected void onDependencyCompacted(Signal defunct, Signal replacement) {}
}
