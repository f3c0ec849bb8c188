package com.torneno.core.expr;

import com.torneno.core.CastFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.signal.ReactionActivationPointListener;
import com.torneno.core.type.Cast;
import com.torneno.services.ServiceContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.script.Bindings;
import javax.script.ScriptContext;

/**
 * Fluent builder for script contexts. Parent, bindings, domain, service context and wrapped
 * context may each be set once; a second non-null setting throws IllegalArgumentException. Passing
 * null leaves the field unset, so a later call is still allowed. Name, performance log context and
 * listeners take the last value given.
 */
public final class AppianScriptContextBuilder {
  private AppianScriptContext parent;
  private AppianBindings bindings;
  private Domain domain;
  private ServiceContext serviceContext;
  private ScriptContext wrapContext;
  private boolean castOverride;
  private CastFactory.Builder castFactoryBuilder;
  private boolean lifted;
  private String name;
  private String performanceLogContext;
  private EvaluationResultHandler evaluationResultHandler;
  private ExternalSideEffectListener externalSideEffectListener;
  private boolean createBindingScope = false;
  private ReactionActivationPointListener reactionActivationPointListener;

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  private AppianScriptContextBuilder() {
    // Overrides start enabled, so a context with no explicit casts still inherits its parent's
    // cast factory.
    this.castOverride = true;
    this.lifted = false;
  }

  AppianScriptContext getParent() {
    return this.parent;
  }

  AppianBindings getBindings() {
    return this.bindings;
  }

  Domain getDomain() {
    return this.domain;
  }

  ServiceContext getServiceContext() {
    return this.serviceContext;
  }

  public boolean areBindingsScoped() {
    return this.createBindingScope;
  }

  /**
   * Returns null after clearCastOverrides(), the parent's factory when no override was added, and
   * otherwise a newly built factory chained to the parent's. Each call builds a new factory.
   */
  CastFactory getCastFactory() {
    if (!castOverride) {
      return null;
    }
    CastFactory parentFactory = (this.parent != null) ? this.parent.getCastFactory() : null;
    if (this.castFactoryBuilder == null) {
      return parentFactory;
    }
    // Without a parent the overrides form a factory with no fallback.
    if (this.parent != null) {
      this.castFactoryBuilder.parent(parentFactory);
    }
    return castFactoryBuilder.build();
  }

  /**
   * Adds a cast override. Any casts from the {@code from} type to the {@code to} type will use the
   * specified cast. The parent's cast factory, if any, is used as the parent of the overrides.
   */
  public AppianScriptContextBuilder castOverride(Type<?> to, Type<?> from, Cast cast) {
    if (castFactoryBuilder == null) {
      castFactoryBuilder = CastFactory.builder();
    }
    castFactoryBuilder.addCast(to, from, cast);
    return this;
  }

  /**
   * Disables cast overrides, so no cast factory is passed to the built context.
   */
  public AppianScriptContextBuilder clearCastOverrides() {
    castOverride = false;
    return this;
  }

  public AppianScriptContextBuilder parent(AppianScriptContext parent) {
    if (this.parent != null) {
      throw new IllegalArgumentException("Cannot set parent more than once");
    }
    this.parent = parent;
    return this;
  }

  public AppianScriptContextBuilder bindings(Bindings bindings) {
    if (this.bindings != null) {
      throw new IllegalArgumentException("Cannot set bindings more than once");
    }
    // An AppianBindings is kept as given, not copied, so entries merged in by wrapContext() are
    // written into the caller's object.
    this.bindings = bindings instanceof AppianBindings ?
        (AppianBindings) bindings: AppianBindings.wrap(bindings);
    return this;
  }

  public AppianScriptContextBuilder bindings(AppianBindings bindings) {
    if (this.bindings != null) {
      throw new IllegalArgumentException("Cannot set bindings more than once");
    }
    this.bindings = bindings;
    return this;
  }

  public AppianScriptContextBuilder domain(Domain domain) {
    if (this.domain != null) {
      throw new IllegalArgumentException("Cannot set domain more than once");
    }
    this.domain = domain;
    return this;
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    if (this.serviceContext != null) {
      throw new IllegalArgumentException("Cannot set serviceContext more than once");
    }
    this.serviceContext = serviceContext;
    return this;
  }

  public AppianScriptContextBuilder wrap(ScriptContext wrapContext) {
    if (this.wrapContext != null) {
      throw new IllegalArgumentException("Cannot wrap ScriptContext more than once");
    }
    this.wrapContext = wrapContext;
    return this;
  }

  public AppianScriptContextBuilder name(String name) {
    this.name = name;
    return this;
  }

  public AppianScriptContextBuilder performanceLogContext(String performanceLogContext) {
    this.performanceLogContext = performanceLogContext;
    return this;
  }

  public AppianScriptContextBuilder createBindingScope() {
    this.createBindingScope = true;
    return this;
  }

  public AppianScriptContextBuilder saveIntoRegistrationListener(ReactionActivationPointListener saveIntoRegistrationListener) {
    this.reactionActivationPointListener = saveIntoRegistrationListener;
    return this;
  }

  public AppianScriptContext build() {
    // The presence of a parent alone decides between a child and a top context.
    return (parent != null) ? buildChild() : buildTop();
  }

  public AppianScriptContextChild buildChild() {
    if (parent == null) {
      throw new IllegalStateException("Cannot build Child when parent is not set");
    }
    // A child always takes its evaluation result handler from its parent, so one given here would
    // be ignored.
    if (evaluationResultHandler != null) {
      throw new IllegalStateException("Cannot build child with evaluationResultHandler");
    }
    if (bindings == null) {
      bindings = new AppianBindings();
    }
    // Must run after the bindings default above, since it writes into them.
    wrapContext();
    AppianScriptContextChild context = new AppianScriptContextChild(this);
    // For a child these setters forward to the top context, so they replace the top's reader and
    // writers.
    if (wrapContext != null) {
      context.setErrorWriter(wrapContext.getErrorWriter());
      context.setReader(wrapContext.getReader());
      context.setWriter(wrapContext.getWriter());
    }
    context.setName(name);
    if (externalSideEffectListener != null) {
      context.addExternalSideEffectListener(externalSideEffectListener);
    }
    return context;
  }

  public AppianScriptContextTop buildTop() {
    if (parent != null) {
      throw new IllegalStateException("Cannot build Top when parent is set");
    }
    if (bindings == null) {
      bindings = new AppianBindings();
    }
    // Lifted top contexts need AppianBindingsTop for binding update notifications. Other bindings
    // are replaced by a converted copy, so the caller's original object is no longer the one in
    // use.
    if (this.lifted && (!(bindings instanceof AppianBindingsTop))) {
      bindings = AppianBindingsTop.fromAppianBindings(bindings);
    }
    // Runs after the conversion so merged entries land in the bindings the context actually uses.
    wrapContext();
    AppianScriptContextTop context = new AppianScriptContextTop(this);
    if (wrapContext != null) {
      context.setErrorWriter(wrapContext.getErrorWriter());
      context.setReader(wrapContext.getReader());
      context.setWriter(wrapContext.getWriter());
    }
    context.setName(name);
    context.setPerformanceLogContext(performanceLogContext);
    if (externalSideEffectListener != null) {
      context.addExternalSideEffectListener(externalSideEffectListener);
    }
    return context;
  }

  /**
   * Merges entries from every scope of the wrapped context. Existing keys are never overwritten,
   * so explicitly given bindings win, and earlier scopes in getScopes() order win over later ones.
   * Null scope lists and null scope bindings are skipped.
   */
  private void wrapContext() {
    if (wrapContext == null) {
      return;
    }
    List<Integer> scopes = wrapContext.getScopes();
    if (scopes == null) {
      return;
    }
    for (Integer scope : scopes) {
      Bindings wrappedBindings = wrapContext.getBindings(scope);
      if (wrappedBindings != null) {
        for (Map.Entry<String, Object> wrappedBindingEntry : wrappedBindings.entrySet()) {
          String key = wrappedBindingEntry.getKey();
          if (!bindings.containsKey(key)) {
            bindings.put(key, wrappedBindingEntry.getValue());
          }
        }
      }
    }
  }

  /**
   * Within this builder only buildTop() reads this flag; buildChild() ignores it.
   */
  public AppianScriptContextBuilder lift() {
    this.lifted = true;
    return this;
  }

  boolean isLifted() {
    return this.lifted;
  }

  public AppianScriptContextBuilder evaluationResultHandler(EvaluationResultHandler evaluationResultHandler) {
    this.evaluationResultHandler = evaluationResultHandler;
    return this;
  }

  EvaluationResultHandler getEvaluationResultHandler() {
    return this.evaluationResultHandler;
  }

  final ReactionActivationPointListener getReactionActivationPointListener() {
    return this.reactionActivationPointListener;
  }

  /**
   * An empty Optional keeps any listener already set; the argument itself must not be null.
   */
  public AppianScriptContextBuilder externalSideEffectListeners(Optional<ExternalSideEffectListener> externalSideEffectListener) {
    if (externalSideEffectListener.isPresent()) {
      this.externalSideEffectListener = externalSideEffectListener.get();
    }
    return this;
  }
}
