package com.torneno.core.expr;

import com.torneno.core.CastFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.validation.ValidationLifeCycle;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.core.monitoring.DiagnosticsImpl;
import com.torneno.core.type.Cast;
import com.torneno.services.ServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.script.Bindings;
import javax.script.ScriptContext;

/**
 * Fluent builder for script contexts. Parent, bindings, domain, service context and wrapped
 * context may each be set once; a second non-null setting throws IllegalArgumentException. Passing
 * null leaves the field unset, so a later call is still allowed. Name takes the last value given;
 * external side effect listeners accumulate.
 */
public final class AppianScriptContextBuilder {
  private AppianScriptContext parent;
  private AppianBindings bindings;
  private Domain domain;
  private ServiceContext serviceContext;
  private ScriptContext wrapContext;
  private boolean castOverride;
  private CastFactory.Builder castFactoryBuilder;
  private String name;
  private List<ExternalSideEffectListener> externalSideEffectListeners;
  private boolean createBindingScope = false;
  private boolean forceStatelessMode;
  private boolean noEvaluationMetrics;
  private boolean constantMode;
  private boolean epexSupported;
  private boolean annotationContext;
  private EvalPathSegmentEncoder evalPathSegmentEncoder;
  private Map<String, Value> literalObjectReferenceCacheOverride;
  // Settings of a top context that no caller sets here: each context takes its default for them.
  private ExpressionEnvironment expressionEnvironment;
  private Long effectiveContextId;
  private Random random;
  private Object sourceSerializedBindings;
  private AppianScriptContextObjectCache objectCache;
  private Map<String, Value> literalObjectReferenceCache;
  private Diagnostics diagnostics;
  private ValidationLifeCycle validationLifeCycle;
  private PagePerformanceLogRowHolder pagePerformanceLogRowHolder;
  private boolean forceSerialEvaluation;
  private String actorInvocationSuffix;
  private String saveEncryptionSalt;

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  private AppianScriptContextBuilder() {
    // Overrides start enabled, so a context with no explicit casts still inherits its parent's
    // cast factory.
    this.castOverride = true;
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

  boolean isForceStatelessMode() {
    return this.forceStatelessMode;
  }

  boolean isNoEvaluationMetrics() {
    return this.noEvaluationMetrics;
  }

  boolean isConstantMode() {
    return this.constantMode;
  }

  boolean isEPExSupported() {
    return this.epexSupported;
  }

  boolean isAnnotationContext() {
    return this.annotationContext;
  }

  EvalPathSegmentEncoder getEvalPathSegmentEncoder() {
    return this.evalPathSegmentEncoder;
  }

  Map<String, Value> getLiteralObjectReferenceCacheOverride() {
    return this.literalObjectReferenceCacheOverride;
  }

  ExpressionEnvironment getExpressionEnvironment() {
    return this.expressionEnvironment;
  }

  Long getEffectiveContextId() {
    return this.effectiveContextId;
  }

  Random getRandom() {
    return this.random;
  }

  Object getSourceSerializedBindings() {
    return this.sourceSerializedBindings;
  }

  AppianScriptContextObjectCache getObjectCache() {
    return this.objectCache;
  }

  Map<String, Value> getLiteralObjectReferenceCache() {
    return this.literalObjectReferenceCache;
  }

  /**
   * A context collects no diagnostics unless some are enabled for it: by default it has diagnostics
   * of its own with none enabled.
   */
  Diagnostics getDiagnostics() {
    return this.diagnostics != null ? this.diagnostics : new DiagnosticsImpl();
  }

  List<ExternalSideEffectListener> getExternalSideEffectListeners() {
    return this.externalSideEffectListeners;
  }

  ValidationLifeCycle getValidationLifeCycle() {
    return this.validationLifeCycle;
  }

  PagePerformanceLogRowHolder getPagePerformanceLogRowHolder() {
    return this.pagePerformanceLogRowHolder;
  }

  boolean shouldForceSerialEvaluation() {
    return this.forceSerialEvaluation;
  }

  String getActorInvocationSuffix() {
    return this.actorInvocationSuffix;
  }

  String getSaveEncryptionSalt() {
    return this.saveEncryptionSalt;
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
    // written into the caller's object. Other bindings are copied into new AppianBindings.
    if (bindings instanceof AppianBindings) {
      this.bindings = (AppianBindings) bindings;
    } else {
      this.bindings = new AppianBindings();
      this.bindings.putAll(bindings);
    }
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

  /**
   * The environment the context evaluates in; without one, a top context delegates to the
   * process-wide evaluation environment.
   */
  public AppianScriptContextBuilder expressionEnvironment(ExpressionEnvironment expressionEnvironment) {
    this.expressionEnvironment = expressionEnvironment;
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

  public AppianScriptContextBuilder createBindingScope() {
    return createBindingScope(true);
  }

  public AppianScriptContextBuilder createBindingScope(boolean createBindingScope) {
    this.createBindingScope = createBindingScope;
    return this;
  }

  public AppianScriptContextBuilder forceStatelessMode() {
    this.forceStatelessMode = true;
    return this;
  }

  public AppianScriptContextBuilder noEvaluationMetrics() {
    this.noEvaluationMetrics = true;
    return this;
  }

  /**
   * A top context in constant mode evaluates only constant expressions.
   */
  public AppianScriptContextBuilder constantEvaluationOnly(boolean constantMode) {
    this.constantMode = constantMode;
    return this;
  }

  public AppianScriptContextBuilder enableEPEx() {
    this.epexSupported = true;
    return this;
  }

  public AppianScriptContextBuilder enableAnnotationContext(boolean annotationContext) {
    this.annotationContext = annotationContext;
    return this;
  }

  /**
   * A child built with an encoder encodes its eval path segments through it rather than through
   * its top context.
   */
  public AppianScriptContextBuilder evalPathSegmentEncoder(EvalPathSegmentEncoder evalPathSegmentEncoder) {
    this.evalPathSegmentEncoder = evalPathSegmentEncoder;
    return this;
  }

  /**
   * A child built with this override reads and caches literal object references in the given map
   * rather than in its top context's cache.
   */
  public AppianScriptContextBuilder literalObjectReferenceCacheOverride(Map<String, Value> literalObjectReferenceCacheOverride) {
    this.literalObjectReferenceCacheOverride = literalObjectReferenceCacheOverride;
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
    return context;
  }

  /**
   * A child that is its own target for load() variables, rather than its parent's target.
   */
  public AppianScriptContextChildWithLoadStorage buildChildWithLoadStorage() {
    if (parent == null) {
      throw new IllegalStateException("Cannot build Child when parent is not set");
    }
    if (bindings == null) {
      bindings = new AppianBindings();
    }
    wrapContext();
    AppianScriptContextChildWithLoadStorage context = new AppianScriptContextChildWithLoadStorage(this);
    if (wrapContext != null) {
      context.setErrorWriter(wrapContext.getErrorWriter());
      context.setReader(wrapContext.getReader());
      context.setWriter(wrapContext.getWriter());
    }
    context.setName(name);
    return context;
  }

  public AppianScriptContextTop buildTop() {
    if (parent != null) {
      throw new IllegalStateException("Cannot build Top when parent is set");
    }
    // Without given bindings each top context gets its own, so a builder that builds several
    // contexts never shares bindings between them.
    final AppianBindings givenBindings = bindings;
    if (bindings == null) {
      bindings = new AppianBindings();
    }
    wrapContext();
    AppianScriptContextTop context;
    try {
      context = new AppianScriptContextTop(this);
    } finally {
      bindings = givenBindings;
    }
    if (wrapContext != null) {
      context.setErrorWriter(wrapContext.getErrorWriter());
      context.setReader(wrapContext.getReader());
      context.setWriter(wrapContext.getWriter());
    }
    context.setName(name);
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
   * An empty Optional adds no listener; the argument itself must not be null.
   */
  public AppianScriptContextBuilder externalSideEffectListeners(Optional<ExternalSideEffectListener> externalSideEffectListener) {
    if (externalSideEffectListener.isPresent()) {
      if (this.externalSideEffectListeners == null) {
        this.externalSideEffectListeners = new ArrayList<>();
      }
      this.externalSideEffectListeners.add(externalSideEffectListener.get());
    }
    return this;
  }
}
