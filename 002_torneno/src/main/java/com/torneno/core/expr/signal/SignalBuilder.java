/*
 * Collects the inputs needed to construct a signal. One of the init factories fixes the source
 * lifted tree, the update tree, the context and the registry. Optional pieces are then added
 * through chained setters before the builder is handed to a signal constructor. Each setter except
 * evalPath checks through SignalPreconditions that its field still holds its initial empty or null
 * value. A second assignment therefore fails with an IllegalStateException, which is logged first.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SignalBuilder {
  private LiftedTree source;
  private AppianScriptContext context;
  private SignalRegistry signalRegistry;
  private Tree update;
  /**
   * The empty default is what lets the set-once check use isEmpty. Assigning an empty list leaves
   * that check passable, so args can then be assigned again.
   */
  private List<Signal> args = Collections.emptyList();
  private Id withBindingId;
  private Id loadBindingId;
  private Signal boundSignal;
  private Set<Signal> implicitArgs = Collections.emptySet();
  /**
   * Unlike args and implicitArgs, this starts as a fresh mutable set, so callers of getParents can
   * add to it. If they do, a later call to parents fails its set-once check.
   */
  private Set<Signal> parents = new HashSet<>();
  private Value value;
  private Id id;
  private EvalPath evalPath;

  public static SignalBuilder init(LiftedTree source, Tree update, AppianScriptContext context) {
    SignalBuilder signalBuilder = new SignalBuilder();
    signalBuilder.source = source;
    signalBuilder.update = update;
    signalBuilder.context = context;
    // The registry is read from the context here, so a null context throws NullPointerException.
    // The four-argument overload takes the registry explicitly instead.
    signalBuilder.signalRegistry = context.getSignalRegistry();
    return signalBuilder;
  }

  public static SignalBuilder init(LiftedTree source, Tree update, AppianScriptContext context, SignalRegistry signalRegistry) {
    SignalBuilder signalBuilder = new SignalBuilder();
    signalBuilder.source = source;
    signalBuilder.update = update;
    signalBuilder.context = context;
    signalBuilder.signalRegistry = signalRegistry;
    return signalBuilder;
  }


  public LiftedTree getSource() {
    return source;
  }

  public AppianScriptContext getContext() {
    return context;
  }

  public SignalRegistry getSignalRegistry() {
    return signalRegistry;
  }

  public Tree getUpdate() {
    return update;
  }

  public List<Signal> getArgs() {
    return args;
  }

  public Id getWithBindingId() {
    return withBindingId;
  }

  public Id getLoadBindingId() {
    return loadBindingId;
  }

  public Signal getBoundSignal() {
    return boundSignal;
  }

  public Set<Signal> getImplicitArgs() {
    return implicitArgs;
  }

  public Set<Signal> getParents() {
    return parents;
  }

  public Value getValue() {
    return value;
  }

  public Id getId() {
    return id;
  }

  public EvalPath getEvalPath() {
    return evalPath;
  }

  public SignalBuilder args(List<Signal> args) {
    SignalPreconditions.checkState(this.args.isEmpty(), "args should only be set once");
    this.args = args;
    return this;
  }

  public SignalBuilder implicitArgs(Set<Signal> implicitArgs) {
    SignalPreconditions.checkState(this.implicitArgs.isEmpty(), "implicitArgs should only be set once");
    this.implicitArgs = implicitArgs;
    return this;
  }

  public SignalBuilder withBindingId(Id withBindingId) {
    SignalPreconditions.checkState(this.withBindingId == null, "withBindingId should only be set once");
    this.withBindingId = withBindingId;
    return this;
  }

  public SignalBuilder loadBindingId(Id loadBindingId) {
    SignalPreconditions.checkState(this.loadBindingId == null, "loadBindingId should only be set once");
    this.loadBindingId = loadBindingId;
    return this;
  }

  public SignalBuilder boundSignal(Signal boundSignal) {
    SignalPreconditions.checkState(this.boundSignal == null, "boundSignal should only be set once");
    this.boundSignal = boundSignal;
    return this;
  }

  public SignalBuilder parents(Set<Signal> parents) {
    SignalPreconditions.checkState(this.parents.isEmpty(), "parents should only be set once");
    this.parents = parents;
    return this;
  }

  public SignalBuilder value(Value value) {
    SignalPreconditions.checkState(this.value == null, "value should only be set once");
    this.value = value;
    return this;
  }

  public SignalBuilder id(Id id) {
    SignalPreconditions.checkState(this.id == null, "id should only be set once");
    this.id = id;
    return this;
  }

  /**
   * This setter has no set-once check, so later calls overwrite the path.
   */
  public SignalBuilder evalPath(EvalPath evalPath) {
    this.evalPath = evalPath;
    return this;
  }

}
