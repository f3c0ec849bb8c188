package com.torneno.core.expr;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.asl3.servicefw.connect.ASLIdentity;
import com.torneno.core.CastFactory;
import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.core.expr.portable.common.WarningDetection;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.validation.ValidationLifeCycle;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.core.type.Cast;
import com.torneno.core.type.date.CastNumber;
import com.torneno.services.ServiceContext;
import com.torneno.util.ImmutableTimeZone;

import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Implements the logic of the appian scripting context. This includes chaining
 * into the parent context for attribute operations.
 */
public abstract class AppianScriptContext implements ServiceMatch, Session, HasExternalSideEffects, EvalPathSegmentEncoder {

  protected static final int DEFAULT_SCOPE = -1;
  protected static final int scope = DEFAULT_SCOPE;

  protected final Domain defaultDomain;
  protected Session session;
  protected ServiceContext serviceContext;
  protected AppianBindings bindings;

  private final CastFactory castFactory;
  private final boolean forceStatelessMode;
  private final Map<Class<?>, Object> serviceMatchOverrides = new HashMap<Class<?>, Object>();
  private final AppianScriptContext parent;
  private final boolean createBindingScope;
  private String name;
  private String[] nameComponents;

  public Diagnostics getDiagnostics() {
    return getAppianTopParent().getDiagnostics();
  }

  /**
   * Returns a new child context with the override. This context and its cache are unchanged.
   */
  public AppianScriptContext withLiteralObjectReferenceCacheOverride(Map<String, Value> literalObjectReferenceCacheOverride, String contextName) {
    return AppianScriptContextBuilder.init()
        .parent(this)
        .name(contextName)
        .literalObjectReferenceCacheOverride(literalObjectReferenceCacheOverride)
        .build();
  }

  public abstract boolean hasLiteralObjectReferenceCacheOverride();

  protected AppianScriptContext(AppianScriptContext parent, AppianBindings bindings, Domain defaultDomain, ServiceContext serviceContext,
      CastFactory castFactory, boolean createBindingScope, boolean forceStatelessMode) {
    this.parent = parent;
    this.defaultDomain = defaultDomain;
    // A null argument is replaced with empty bindings, so a newly built context always has
    // bindings to read and write.
    this.bindings = (bindings != null) ? bindings : new AppianBindings();
    setServiceContext(serviceContext);
    this.castFactory = castFactory;
    this.createBindingScope = createBindingScope;
    this.forceStatelessMode = forceStatelessMode;
  }

  public abstract AppianScriptContextTop getAppianTopParent();

  public abstract AppianScriptContext getLoadAssignmentTarget();

  public abstract Object getParallelEvalProperty(ParallelKeys key);

  public abstract int getMaxAllowedParallelThreadCount(CallSiteInfo callSiteInfo);

  public abstract void incrementActiveParallelThreadsForEvaluation(int count);

  public abstract void decrementActiveParallelThreadsForEvaluation(int count);

  public abstract void updateDynamicResourceBoundCategory(ResourceBoundCategory category, int key);

  public abstract Optional<ResourceBoundCategory> getExistingDynamicResourceBoundCategory(int key);

  public boolean isEPExEnabled() {
    return false;
  }

  /**
   * @return {@code true} if this AppianScriptContext has been modified to be used for evaluating function annotations, {@code false} otherwise
   */
  public boolean isAnnotationContext() {
    return false;
  }

  public abstract boolean hasExceptionBeenEnriched(Throwable t);

  /**
   * Returns a suffix that identifies the current invocation.
   * @return possibly-null invocation suffix
   */
  public abstract String getActorInvocationSuffix();

  /**
   * Returns the {@link Value} for the given {@link LiteralObjectReference}. If this is the first time getting the value
   * for this expression, then we calculate from the provided value supplier function and cache it. On the other hand,
   * if the value is already stored in our cache, it returns this preStored value.
   *
   * @param literaObjectReference : the object whose value needs to be gotten.
   * @param uuid                  : This should be a value which distinguish the object. Typically the object UUID, but if this is a custom object, then the
   *                              caller of the method needs to set it accordingly.
   * @param valueSupplier         : function which will calculate the {@link Value} for the {@link LiteralObjectReference}. This is invoked lazily.
   * @return the cached or newly computed value
   */
  public abstract Value getCachedLiteralObjectReference(LiteralObjectReference literaObjectReference, String uuid, Supplier<Value> valueSupplier);

  /**
   * Adds the specified value to the object cache for the provided key. The specified value can then be retrieved by
   * calling {@link #getCachedObject}.
   * @param key the key of the object
   * @param value the value to associate with the provided key
   */
  public abstract <T> void cacheObject(ObjectCacheKey<T> key, Object value);

  /**
   * Adds the specified value to the object cache for the provided key. The specified value can then be retrieved by
   * calling {@link #getCachedObject}.
   * @param key the key of the object
   * @param value the value to associate with the provided key
   */
  public abstract void cacheObject(Object key, Object value);

  /**
   * Returns the value associated with the provided key in the object cache, or {@code null} if there is no cached value for the
   * provided key.
   * @param key the key whose associated value is to be returned
   * @return the value associated with the provided key or null if no object exists for that key
   */
  public abstract <T> T getCachedObject(ObjectCacheKey<T> key);

  /**
   * Returns the value associated with the provided key in the object cache, or {@code null} if there is no cached value for the
   * provided key.
   * @param key the key whose associated value is to be returned
   * @return the value associated with the provided key or null if no object exists for that key
   */
  public abstract Object getCachedObject(Object key);

  /**
   * If the provided key is not already associated with a value in the object cache, computes its value using the
   * provided mapping function and enters it into the cache.
   * @param key the key with which the specified value is to be associated
   * @param mappingFunction the function to compute a value if no current mapping exists for the provided key
   * @return the current (existing or computed) value associated with the specified key
   */
  public abstract <T> T cacheObjectComputeIfAbsent(ObjectCacheKey<T> key, Function<ObjectCacheKey<T>, T> mappingFunction);

  /**
   * Clears the object cache.
   * @param includeReservedKeys whether reserved keys are cleared as well
   */
  public abstract void clearObjectCache(boolean includeReservedKeys);

  /**
   * Returns object cache of the context.
   * @return object cache of the context.
   */
  public abstract AppianScriptContextObjectCache getObjectCache();

  protected abstract Map<String, Value> getLiteralObjectReferenceCache();

  public abstract LiteralObjectReferenceMetrics getLiteralObjectReferenceMetrics();

  public abstract void useCapability(Capability capability);

  public abstract boolean isCapabilityUsed(Capability capability);

  public abstract boolean isConstantMode();

  /**
   * Gives up constant mode for the current evaluation instead of failing it.
   *
   * @param detail describes why constant mode was disallowed, for debugging.
   */
  public void disallowConstantMode(String detail) {
    getAppianTopParent().disallowConstantMode(detail);
  }

  public abstract void addFormFactors(String[] formFactors);

  public abstract void addAsyncEventStreams(String[] eventStreams);

  public abstract void addCurrentAsyncInFlightTaskKeys(String... keys);

  /**
   *
   * @return an array of all current in flight keys
   */
  public String[] getCurrentAsyncInFlightKeys() {
    return getAppianTopParent().getCurrentAsyncInFlightKeys();
  }

  /**
   * Removes all keys from the list
   */
  public void clearCurrentAsyncInFlightKeys() {
    getAppianTopParent().clearAsyncKeys();
  }

  public abstract PagePerformanceLogRowHolder getPagePerformanceLogRowHolder();

  /**
   * Returns null when there is no service context or no identity. Reading the service context
   * gives up constant mode.
   */
  public String getEffectiveUsername() {
    ServiceContext sc = getServiceContext();
    if (sc == null) {
      return null;
    }
    ASLIdentity identity = sc.getIdentity();
    if (identity == null) {
      return null;
    }
    return identity.getIdentity();
  }

  /**
   * A non-null service context carries per-user state, so reading it gives up constant mode.
   * toString and getEffectiveUsername go through here and have the same effect.
   */
  public ServiceContext getServiceContext() {
    if (serviceContext != null) {
      disallowConstantMode("serviceContext");
    }
    return serviceContext;
  }

  /**
   * Final because the constructor calls it. The session is rebuilt from the service context's
   * locale and time zone. A null service context clears the session, and any session set earlier
   * through setSession or setTimeZone is replaced.
   */
  public final void setServiceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    this.session = (serviceContext != null) ? new SessionImpl(serviceContext.getLocale(), serviceContext.getTimeZone()) : null;
  }

  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Returns this context rather than the session field, so locale and time zone resolve through
   * the parent chain and the default session.
   */
  public Session getSession() {
    return this;
  }

  public int getScope() {
    return scope;
  }

  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  /**
   * Retrieve the appropriate {@link Cast}, or null if no such Cast is defined
   * or no castFactory is set
   */
  public Cast getCast(Type<?> to, Type<?> from) {
    return (castFactory == null) ? null : castFactory.get(to, from);
  }

  CastFactory getCastFactory() {
    return castFactory;
  }

  /**
   * Set the bindings with the indicated scope value.
   *
   * @param bindings     the new bindings
   * @param bindingScope the new bindings scope value. A negative value sets
   *                     the bindings of this context.
   */
  public void setBindings(AppianBindings bindings, int bindingScope) {
    // A negative scope means this context. Otherwise the chain is searched for a context whose
    // getScope equals the value. getScope returns -1 here, so a non-negative scope matches only
    // where a subclass returns it.
    if (bindingScope < 0) {
      this.bindings = bindings;
      return;
    }

    AppianScriptContext context = this;
    do {
      if (context.getScope() == bindingScope) {
        context.bindings = bindings;
        return;
      }
      context = context.getAppianScriptParent();
    } while (context != null);

    // Thrown when no context up to the root has the requested scope.
    throw illegalScope(bindingScope);
  }

  /**
   * Get an attribute starting at the specified scope
   */
  public Value getAttribute(Id name, int scope) {
    // A negative scope reads only this context's bindings and never falls back to parents.
    if (scope < 0) {
      Id id = applyDefaultDomain(name);
      return getBindings().get(id);
    }

    AppianScriptContext context = this;
    do {
      if (context.getScope() == scope) {
        Id id = context.applyDefaultDomain(name);
        return context.getBindings().get(id);
      }
      context = context.getAppianScriptParent();
    } while (context != null);

    throw illegalScope(scope);
  }

  /**
   * Set an attribute with the specified scope
   */
  public void setAttribute(Id name, Value value, int scope) {
    // The loop stops at once for a negative scope, so this context is the target. For a
    // non-negative scope it climbs until the scope matches or the root is passed.
    AppianScriptContext context = this;
    // if scope is negative, setAttribute on this context.
    // otherwise, skip one context at a time until reaching scope, then setAttribute. If
    // scope not found, throw exception.
    while (context.getScope() != scope && scope >= 0) {
      context = context.getAppianScriptParent();
      if (context == null) {
        throw illegalScope(scope);
      }
    }
    Id id = context.applyDefaultDomain(name);
    context.setAttribute(id, value);
  }

  public final void setAttribute(Id name, Value value) {
    setAttribute(name, value, Optional.empty(), null);
  }

  public final void setAttribute(Id name, Value value, CallSiteInfo callSiteInfo) {
    setAttribute(name, value, Optional.empty(), callSiteInfo);
  }

  /**
   * Throws when the name is unbound or hidden by binding scope. A bound null value is not an
   * error.
   */
  public final Value getAttribute(Id name) {
    Value value = getAttributeOrNull(name);
    if (value == null) {
      throw new InvalidVariableException(name);
    }
    return value;
  }

  /**
   * Gets the key from the bindings that corresponds to the passed-in key,
   * resolved against the context's default domain.
   *
   * @param ctx    The AppianScriptContext whose bindings are being looked at
   * @param key    The key whose entry is being requested from the bindings.
   * @return Return null if nothing in binding is found otherwise the bound Id, if
   *         key exists in the bindings
   */
  private Id getBoundKey(AppianScriptContext ctx, Id key) {
    AppianBindings bindings = ctx.getBindings();
    Domain currentDefaultDomain = ctx.getDefaultDomain();
    return bindings.getBoundKey(key, currentDefaultDomain);
  }

  /**
   * Looks the name up from this context towards the root. A lambda id needs no binding and wraps
   * its own lambda. Once the walk has left a context created with createBindingScope, a binding
   * whose domain honors binding scope ends the search with null instead of being read or passed
   * over. A bound key whose value is null does not stop the search; the parent is tried next.
   */
  public final Value getAttributeOrNull(Id name) {
    if (name != null && name.hasLambda()) {
      IdWithLambda lambdaId = (IdWithLambda) name;
      return Type.LAMBDA.valueOf(lambdaId.getLambda());
    }
    AppianScriptContext context = this;
    boolean foundOutsideScope = false;
    do {
      Id boundKey = getBoundKey(context, name);
      if (boundKey != null) {
        if (foundOutsideScope && boundKey.getDomain().isBindingScopeHonored()) {
          return null;
        }
        AppianBindings bindings = context.getBindings();
        Value value = bindings.get(boundKey, foundOutsideScope);
        if (value != null) {
          return value;
        }
      }
      // This is updated only after checking the current context, so a scope-creating context still
      // sees its own bindings. Only its ancestors count as outside the scope.
      foundOutsideScope |= context.createBindingScope;
      context = context.getAppianScriptParent();
    } while (context != null);
    return null;
  }

  /**
   * Resolves {@code name} to its value within the current context, and then
   * its value at the indices specified. If the name isn't defined, return null.
   *
   * @param name            The key whose entry is being requested from the bindings.
   * @param idx             The indices to get the value at.
   * @param session         The session used to ensure the correct time zone is used for
   *                        date/time datatypes.
   * @param isInsideSysRule Whether the evaluation is inside a system rule.
   * @return The value of name/at the indices specified if name is in the context,
   * else null.
   */
  public final Value getAttributeOrNullAtIndices(
      Id name, Select.SelectIndex[] idx, Session session, boolean isInsideSysRule) {
    // Uses the same scope rule as getAttributeOrNull. Unlike that method, the first context
    // holding a bound key decides the result, even when the indexed value there is null.
    AppianScriptContext context = this;
    boolean foundOutsideScope = false;
    do {
      Id boundKey = getBoundKey(context, name);
      if (boundKey != null) {
        if (foundOutsideScope && boundKey.getDomain().isBindingScopeHonored()) {
          return null;
        }
        // Get the binding for the current context, and return its value, or null.
        AppianBindings bindings = context.getBindings();
        // Returns here even on a null result, so a parent binding with the same name is never
        // consulted.
        return bindings.getValueAtIndices(boundKey, foundOutsideScope, idx, session, isInsideSysRule);
      }
      foundOutsideScope |= context.createBindingScope;
      context = context.getAppianScriptParent();
    } while (context != null);
    return null;
  }

  /**
   * Ignores binding scope and the default domain. It checks the raw id in every context up to the
   * root, so this can be true while getAttributeOrNull returns null.
   */
  public final boolean hasAttribute(Id id) {
    if (id != null && id.hasLambda()) {
      return true;
    }
    AppianScriptContext curCtx = this;
    while (curCtx != null) {
      AppianBindings checkBindings = curCtx.getBindings();
      if (checkBindings != null && checkBindings.internallyContainsKey(id)) {
        return true;
      }
      curCtx = curCtx.getAppianScriptParent();
    }
    return false;
  }

  /**
   * Returns the context in which the given id was found or throws an
   * InvalidVariableException if the given id is not defined within the current
   * context.
   *
   * @param name the id whose context we're looking for.
   * @return the AppianScriptContext in which the given id was defined.
   */
  public final AppianScriptContext getContextOfAttribute(Id name) {
    AppianScriptContext context = getContextOfAttributeOrNull(name);
    if (context == null) {
      throw new InvalidVariableException(name);
    }
    return context;
  }

  /**
   * Returns the context in which the given id was found or null if the given id
   * is not defined within the current context. A null return is semantically
   * equivalent to throwing an InvalidVariableException.
   *
   * @param name the id whose context we're looking for.
   * @return the AppianScriptContext in which the given id was defined, or null
   * if it wasn't found.
   */
  public final AppianScriptContext getContextOfAttributeOrNull(Id name) {
    // Follows the same visibility rule as getAttributeOrNull, so a null here matches a failed
    // lookup. The first context with a bound key is returned even if its value is null.
    AppianScriptContext context = this;
    boolean foundOutsideScope = false;
    do {
      Id boundKey = getBoundKey(context, name);
      if (boundKey != null) {
        if (foundOutsideScope && boundKey.getDomain().isBindingScopeHonored()) {
          return null;
        } else {
          return context;
        }
      }
      foundOutsideScope |= context.createBindingScope;
      context = context.getAppianScriptParent();
    } while (context != null);
    return null;
  }

  public Object getAttribute(String name) {
    return getAttribute(checkKey(name));
  }

  public Object getAttribute(String name, int scope) {
    return getAttribute(checkKey(name), scope);
  }

  /**
   * Uses the same scope walk as setAttribute. Only the target context's binding is removed, and
   * parents keep theirs.
   */
  public Value removeAttribute(Id name, int scope) {
    AppianScriptContext context = this;
    // if scope is negative, removeAttribute on this context.
    // otherwise, skip one context at a time until reaching scope, then removeAttribute.
    // If scope not found, throw exception.
    while (context.getScope() != scope && scope >= 0) {
      context = context.getAppianScriptParent();
      if (context == null) {
        throw illegalScope(scope);
      }
    }
    Id id = context.applyDefaultDomain(name);
    return context.getBindings().remove(id);
  }

  /**
   * Affects only this context, with no scope walk.
   */
  public void removeAttributeWithoutReturningValue(Id name) {
    Id id = applyDefaultDomain(name);
    getBindings().removeWithoutReturningResult(id);
  }

  /**
   * Uses plain containsKey, so binding scope is ignored. DEFAULT_SCOPE (-1) means the name is
   * bound in no context.
   */
  public int getAttributesScope(Id name) {
    AppianScriptContext context = this;
    do {
      Id id = context.applyDefaultDomain(name);
      if (context.getBindings().containsKey(id)) {
        return context.getScope();
      }
      context = context.getAppianScriptParent();
    } while (context != null);
    return DEFAULT_SCOPE;
  }

  /**
   * A negative scope returns this context's bindings.
   */
  public AppianBindings getBindings(int scope) {
    AppianScriptContext context = this;
    while (scope >= 0 && scope != context.getScope()) {
      context = context.getAppianScriptParent();
      if (context == null) {
        throw illegalScope(scope);
      }
    }
    return context.getBindings();
  }

  private RuntimeException illegalScope(int scope) {
    return new IllegalArgumentException("Illegal scope value.");
  }

  public int getAttributesScope(String name) {
    return getAttributesScope(checkKey(name));
  }

  @Deprecated
  public final Object removeAttribute(String name, int scope) {
    return removeAttribute(checkKey(name), scope);
  }

  public final void removeAttributeWithoutReturningValue(String name) {
    removeAttributeWithoutReturningValue(checkKey(name));
  }

  /**
   * Set attribute and alert listeners immediately.
   * @param name the Id of the binding to be set.
   * @param value the new value of the binding.
   * @param describedIndices the describedIndices representing the nested indices to be replaced
   */
  public final void setAttribute(Id name, Value value, Optional<Value[]> describedIndices, CallSiteInfo callSiteInfo) {
    Id id = applyDefaultDomain(name);
    if (bindings instanceof AppianBindingsTop) {
      ((AppianBindingsTop) bindings).setAttributeAndNotify(id, value, describedIndices, callSiteInfo);
    } else {
      bindings.set(id, value);
    }
  }

  /**
   * Replace an attribute in the closest binding in the closest {@link AppianScriptContext} with the given name.
   * @param name the name of the binding to replace
   * @param value the replacement value
   * @param describedIndices the describedIndices representing the indices to be replaced
   * @return true if and only if an attribute was successfully replaced, false otherwise
   */
  final boolean replaceAttribute(Id name, Value value, Optional<Value[]> describedIndices) {
    // Replaces only an existing, visible binding and never creates one; false means nothing was
    // written. Top-level bindings also notify listeners with the described indices.
    AppianScriptContext context = this;
    boolean foundOutsideScope = false;
    do {
      Id boundKey = getBoundKey(context, name);
      if (boundKey != null) {
        // A scope-honoring binding outside the current binding scope may not be overwritten from
        // inside it.
        if (foundOutsideScope && boundKey.getDomain().isBindingScopeHonored()) {
          return false;
        }

        AppianBindings bindings = context.getBindings();
        if (bindings instanceof AppianBindingsTop) {
          return ((AppianBindingsTop) bindings).replaceAttributeAndNotify(boundKey, value, describedIndices);
        } else {
          bindings.set(boundKey, value);
          return true;
        }
      }
      foundOutsideScope |= context.createBindingScope;
      context = context.getAppianScriptParent();
    } while (context != null);

    return false;
  }

  public final void setAttribute(String name, Object value, int scope) {
    setAttribute(checkKey(name), Value.valueOf(value), scope);
  }

  public final void setAttribute(String name, Object value) {
    setAttribute(checkKey(name), Value.valueOf(value));
  }

  public abstract Writer getWriter();

  public abstract Reader getReader();

  public abstract void setReader(Reader reader);

  public abstract void setWriter(Writer writer);

  public abstract Writer getErrorWriter();

  public abstract void setErrorWriter(Writer writer);

  public AppianBindings getBindings() {
    return bindings;
  }

  public abstract Object getSourceSerializedBindings();

  public final AppianScriptContext getAppianScriptParent() {
    return parent;
  }

  /**
   * Lists scopes from this context to the root, so the list always has at least one entry. Callers
   * cannot modify it.
   */
  public List<Integer> getScopes() {
    List<Integer> scopes = new ArrayList<Integer>();
    AppianScriptContext context = this;
    do {
      scopes.add(context.getScope());
      context = context.getAppianScriptParent();
    } while (context != null);

    return Collections.unmodifiableList(scopes);
  }

  /**
   * The context's domain is attached only to ids in the default domain, and only when this context
   * has a default domain. Other ids pass through unchanged.
   */
  public Id applyDefaultDomain(Id id) {
    if (id == null) {
      throw new NullPointerException("key can not be null");
    }
    Domain defaultDomain = getDefaultDomain();
    return ((id.isDefaultDomain()) && (defaultDomain != null)) ? new Id(id, defaultDomain) : id;
  }

  /**
   * Accepts only an Id or a non-empty String. A default-domain Id always takes this context's
   * default domain, even when that domain is null. A String becomes a new Id without that step.
   */
  protected Id checkKey(Object key) {
    if (key == null) {
      throw new NullPointerException("key can not be null");
    }

    if (key instanceof Id) {
      Id id = (Id) key;
      if (id.isDefaultDomain()) {
        Domain defaultDomain = getDefaultDomain();
        return new Id(defaultDomain, id.getKey());
      }
      return id;
    }

    if (key instanceof String) {
      // The empty string is rejected before an Id is built from it.
      if ("".equals(key)) {
        throw new IllegalArgumentException("key can not be empty");
      }
      return new Id((String) key);
    }
    throw new ClassCastException("key should be a Id or String");
  }

  public abstract PortableWorkingCalendar getWorkingCalendar(Value calendarUuidValue);
  public abstract PortableWorkingCalendar getWorkingCalendar(String calendarName);
  public abstract void clearExternalFunctionCallCache();
  public abstract DelayedWriteContext getDelayedExecutionContext();
  public abstract ValidationLifeCycle getValidationLifeCycle();

  public void clearDelayedExecutionContext() {
    getDelayedExecutionContext().clearDelayedWrites();
  }

  /**
   * The external function call cache is cleared only when writes actually ran. This keeps later
   * calls from reusing results computed before the writes.
   */
  public void writeDelayedExecutions() {
    DelayedWriteContext delayedwriteContext = getDelayedExecutionContext();

    if (delayedwriteContext.areDelayedWritesRegistered()) {
      delayedwriteContext.executeDelayedWrites();
      clearExternalFunctionCallCache();
    }
  }

  public abstract Value evalInternalFunction(EvalPath evaluator, Id id, String[] namedParams, Value[] args, AppianScriptContext topScriptContext,
      Evaluable function, int encodePath) throws AppianScriptException, ScriptException;

  public abstract Value evalExternalFunction(EvalPath evaluator, Id id, String[] namedParams, Value[] args, AppianScriptContext topScriptContext,
      int encodePath) throws AppianScriptException, ScriptException;

  // **********************************************************************************************
  // Variable/Value
  // **********************************************************************************************

  public final Value getVariable(Id id) {
    Value r = Variable.getVariableOrNull(null, id, this, false);
    if (r == null) {
      throw new InvalidVariableException(id);
    }

    return r;
  }

  /**
   * Returns true if EPEx is enabled and the Id belongs to the PV domain.
   *
   * @param id the Id of the data we are selecting
   * @return true if optimization can be enabled
   */
  public boolean supportsOptimizedSelect(Id id) {
    // Checks the EPEx flag first, so the domain is compared only when EPEx is enabled.
    return isEPExEnabled() && Domain.PV.equals(id.getDomain());
  }

  public Value getVariableOrNull(Id id) {
    return Variable.getVariableOrNull(null, id, this, false);
  }

  /**
   * Non constant - between invocations on the same context this method might return different times
   *
   * @return the current time stamp
   */
  public double getCurrentTimestamp() {
    return getAppianTopParent().getCurrentTimestamp();
  }

  /**
   * Non constant - between invocations on the same context this method might return different random number sequence
   *
   * @return the source of randomness
   */
  public Random getRandom() {
    return getAppianTopParent().getRandom();
  }

  /**
   * Non constant - between invocations on the same context this method might return different dates
   *
   * @return the current date derived from the current time stamp
   */
  public final int getCurrentDate() {
    return CastNumber.dateFromDouble(getCurrentTimestamp());
  }


  /**
   * @return the parse context bound in this context, or an empty string if none is set
   */
  public String getParseContext() {
    // Any failure, including an unbound name, is reported as an empty string rather than thrown. A
    // bound null value gives an empty string too.
    try {
      String parseContext = (String) getAttribute(AppianBindings.PARSE_CONTEXT).getValue();
      return parseContext != null ? parseContext : "";
    } catch (Exception e) {

      return "";
    }
  }


  public String getTimeZoneID() {
    return getTimeZone().getID();
  }

  /**
   * A null id leaves the current session unchanged.
   */
  public void setTimeZone(final String overrideTzid) {
    if (overrideTzid != null) {
      TimeZone timeZone = ImmutableTimeZone.getTimeZoneOrGMT(overrideTzid);
      setTimeZone(timeZone);
    }
  }

  /**
   * A null time zone is ignored. The new session replaces only this context's session, and parents
   * keep theirs. When the zone equals the current one, no new session is built.
   */
  public void setTimeZone(final TimeZone timeZone) {
    if (timeZone == null) {
      return;
    }
    if (session != null) {
      if (!timeZone.equals(session.getTimeZone())) {
        // The new session keeps the locale it replaces and changes only the time zone.
        final Locale locale = session.getLocale();
        session = new Session() {
          @Override
          public Locale getLocale() {
            return locale;
          }

          @Override
          public TimeZone getTimeZone() {
            return timeZone;
          }
        };
        setSession(session);
      }
    } else {
      // If we have a null session, we want to set this in a new session.
      WarningDetection.detect(WarningDetection.WARNING.NULL_SESSION);
      session = new Session() {
        @Override
        public Locale getLocale() {
          return Locale.US;
        }

        @Override
        public TimeZone getTimeZone() {
          return timeZone;
        }
      };

      setSession(session);
    }
  }

  /**
   * The nearest context whose session yields a non-null zone wins. Below that, the process-wide
   * default session is used.
   */
  @Override
  public TimeZone getTimeZone() {
    AppianScriptContext context = this;
    do {
      Session session = context.session;
      if (session != null) {
        TimeZone tz = session.getTimeZone();
        if (tz != null) { // It might be null if no time zone was ever named in the current scope or any ancestor scope.
          return tz;
        }
      }
      context = context.getAppianScriptParent();
    } while (context != null);

    return DefaultSession.getDefaultSession().getTimeZone();
  }

  @Override
  public Locale getLocale() {
    AppianScriptContext context = this;
    do {
      Session session = context.session;
      if (session != null) {
        Locale locale = session.getLocale();
        if (locale != null) { // It might be null if no locale was ever named in the current scope or any ancestor scope.
          return locale;
        }
      }
      context = context.getAppianScriptParent();
    } while (context != null);

    return DefaultSession.getDefaultSession().getLocale();
  }

  /**
   * Each setter clears the other field, so getName reflects whichever was called last.
   */
  public void setName(String context) {
    // yes, having both is ugly...
    this.name = context;
    this.nameComponents = null;
  }

  public void setName(String[] contextComponents) {
    this.nameComponents = contextComponents;
    this.name = null;
  }

  /**
   * Joins the name components lazily with no separator and caches the result. For example, {"a",
   * null, "b"} becomes "anullb".
   */
  public String getName() {
    if (name == null) {
      final Object[] nc = nameComponents;
      if (nc != null) {
        StringBuilder sb = new StringBuilder();
        for (final Object o : nc) {
          sb.append(o != null ? o.toString() : "null");
        }
        name = sb.toString();
        // The components are dropped once joined, so the join runs at most once per setName call.
        nameComponents = null;
      }
    }
    return name;
  }

  /**
   * Optionally overrides the value for a service match at this context node. Calls to
   * {@link #findServiceMatchInner(ServiceContext, String, Class)} at this node will match at the most local override
   * encountered.
   */
  @SuppressWarnings("unchecked")
  <T> void overrideServiceMatch(Class<T> serviceInterface, T serviceImplementation) {
    // A later override for the same interface at this node replaces the earlier one.
    serviceMatchOverrides.put(serviceInterface, serviceImplementation);
  }

  @SuppressWarnings("unchecked")
  protected <T> T findServiceMatchInner(ServiceContext serviceContext, String name, Class<T> serviceInterface) {
    return (T) serviceMatchOverrides.get(serviceInterface);
  }

  @Override
  public final <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface) {
    return findServiceMatch(serviceContext, null, serviceInterface);
  }

  /**
   * The datatype service for this context's user: the one the contexts up to the root match for
   * {@link TypeService}, or null when none does.
   */
  public TypeService getTypeService() {
    return findServiceMatch(getServiceContext(), TypeService.class);
  }

  /**
   * Walks from this context to the root, and the most local override wins. Null means no context
   * up to the root has an override for the interface.
   */
  @Override
  public final <T> T findServiceMatch(ServiceContext serviceContext, String name, Class<T> serviceInterface) {
    AppianScriptContext context = this;
    do {
      T serviceMatch = context.findServiceMatchInner(serviceContext, name, serviceInterface);
      if (serviceMatch != null) {
        return serviceMatch;
      }
      context = context.getAppianScriptParent();
    } while (context != null);

    return null;
  }

  /**
   * A SAIL evaluation is recognized only by the presence of a validation life cycle.
   */
  public final boolean isSailEvaluation() {
    return getValidationLifeCycle() != null;
  }

  // ************************************************************************************************
  // Methods for debugging
  // ************************************************************************************************

  /**
   * See {@link AppianScriptContextTop#stackTrace()}.
   */
  public Collection<Rule> stackTrace() {
    return getAppianTopParent().stackTrace();
  }

  public void printStackTrace() {
    getAppianTopParent().printStackTrace();
  }

  public void printStackTrace(PrintStream printStream) {
    getAppianTopParent().printStackTrace(printStream);
  }

  public void print() {
    print(System.out);
  }

  /**
   * Print the AppianScriptContext's bindings with each level of
   * parentage.
   */
  public void print(PrintStream pout) {
    // Level 1 is this context, and the count grows towards the root.
    AppianScriptContext examineContext = this;
    int count = 0;
    do {
      count++;
      AppianBindings bindings = examineContext.getBindings();
      if (bindings.size() == 0) {
        pout.println(examineContext.getName() + " (level " + count + ") (no variables):");
      } else {
        pout.println(examineContext.getName() + " (level " + count + ") ("
            + bindings.size() + " variables):");

        for (Object entry1 : bindings.entrySet()) {
          @SuppressWarnings("unchecked")
          Map.Entry<Id, Value> binding = (Map.Entry<Id, Value>) entry1;
          Id id = binding.getKey();
          Value value = binding.getValue();

          String msg;
          // A value whose toString fails is still listed, with the exception shown in place of the
          // value.
          try {
            msg = " " + id + "=" + value.toString();
          } catch (Exception e) {
            msg = " " + id + " (exception " + e + ")";
          }
          msg += " (" + value.getType() + ":" + value.getType().getTypeId() + ")";
          if (value.isNull()) {
            msg += " (is null)";
          }
          pout.println(msg);
        }
      }
      examineContext = examineContext.getAppianScriptParent();
    } while (examineContext != null);
  }

  @Override
  public String toString() {
    String name = getName();

    StringBuilder sb = new StringBuilder((name != null) ? name : "");

    Domain defaultDomain = getDefaultDomain();
    AppianBindings bindings = getBindings();

    // The domain is shown only when it differs from the default domain.
    if (defaultDomain != null && !Domain.DEFAULT.isDomain(defaultDomain)) {
      sb.append(" domain " + defaultDomain);
    }
    if (bindings != null && bindings.size() > 0) {
      sb.append(" (" + bindings.size() + " bindings)");
    }
    if (getAppianScriptParent() == null) {
      sb.append(" (top level)");
    }
    // A session is mentioned only when there is no service context, since the service context
    // builds its own session.
    if (getServiceContext() != null) {
      sb.append(" (ServiceContext set)");
    } else if (session != null) {
      sb.append(" (Session set)");
    }
    return sb.toString();
  }

  public String getCacheKey() {
    return getAppianTopParent().getCacheKey();
  }

  public long sizeInBytes() {
    throw new UnsupportedOperationException();
  }

  /**
   * @param uuid which rule to get the implementation of
   * @return the cached implementation of the specified rule, or null if none was found.
   */
  public Rule getCachedRuleForEvaluation(String uuid) {
    return getAppianTopParent().getCachedRuleForEvaluation(uuid);
  }

  public Long getId() {
    return getAppianTopParent().getId();
  }

  public String getSaveEncryptionSalt() {
    return getAppianTopParent().getSaveEncryptionSalt();
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return getAppianTopParent().getExpressionEnvironment();
  }

  /**
   * allows the retrieval of form factors
   * @return the form factors
   */
  public String[] getFormFactors() {
    return getAppianTopParent().getFormFactors();
  }

  public String getLastEvaluatedFormFactor() {
    return getAppianTopParent().getLastEvaluatedFormFactor();
  }

  /**
   * Allows retrieval of a list of UUIDs corresponding to all Event Streams encountered in an expression evaluation
   * @return an array containing the UUIDs of all event streams encountered
   */
  public String[] getAsyncEventStreams() {
    return getAppianTopParent().getAsyncEventStreams();
  }

  /**
   * Determines whether or function call product metrics should be enabled
   *
   * @return a boolean indicating whether product metrics for function calls should be enabled
   */
  public boolean areFunctionCallProductMetricsEnabled() {
    return getAppianTopParent().areFunctionCallProductMetricsEnabled();
  }

  /**
   * Returns true if and only if stateless mode is forced. If stateless mode is forced, this evaluation
   * must not perform side effects. */
  public boolean isForceStatelessMode() {
    return forceStatelessMode;
  }

  public boolean isDynamicOfflineSupportedAndEnabled() {
    return getAppianTopParent().isDynamicOfflineSupportedAndEnabled();
  }

  /**
   * Determines whether the feature flag passed in is enabled.
   * @param featureFlag the feature flag to check
   * @return boolean representing whether the feature flag is enabled or not.
   */
  public boolean isFeatureFlagEnabled(String featureFlag) {
    return getAppianTopParent().isFeatureFlagEnabled(featureFlag);
  }

  /**
   * Marks the start of a synthetic function evaluation. Only a signal registry (partial evaluation)
   * records these frames, and this context has none, so there is nothing to record.
   */
  public final void pushSyntheticFunctionEval(Id syntheticFunctionId) {
  }

  /**
   * Ends the synthetic function evaluation begun by pushSyntheticFunctionEval. Without a signal
   * registry no frame was recorded, so null is returned.
   */
  public final Id popSyntheticFunctionEval() {
    return null;
  }
}
