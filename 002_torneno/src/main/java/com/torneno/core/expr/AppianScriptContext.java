/*
 * Base for a chain of script evaluation contexts, each holding its own variable bindings, an
 * optional default domain and a link to a parent context. Lookups start at the receiving context
 * and climb parent links: variables stop at the first context that binds the key, subject to
 * binding-scope boundaries, while time zone, locale, last exception and service-match overrides
 * stop at the first context that supplies a non-null value, with DefaultSession values as the
 * final fallback. The javax.script ScriptContext methods turn String keys into Id values through
 * checkKey and then reuse the Id-based methods, which apply the context's default domain before
 * touching bindings. Partial-evaluation operations forward to the SignalRegistry supplied by
 * subclasses and require it to be present, and subclasses also provide save requests, caching,
 * calendars and external function evaluation.
 */
package com.torneno.core.expr;

import com.torneno.core.CastFactory;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.IdBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.expr.signal.ReactionActivationPointListener;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalListener;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.type.Cast;
import com.torneno.core.type.date.CastNumber;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.sail.ValidationLifeCycle;
import com.torneno.services.ServiceContext;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.util.TimeZoneUtils;
import com.torneno.core.expr.portable.common.WarningDetection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.script.Bindings;
import javax.script.ScriptContext;

import org.apache.log4j.Logger;

/**
 * Abstract class for AppianScriptContext. AppianScriptContext is an JSR 223 implementation of ScriptContext class.
 */
public abstract class AppianScriptContext implements ScriptContext, ServiceMatch, Session, EvaluableProvider,
    Liftable<AppianScriptContext>, HasExternalSideEffects {
    private static final Logger LOG = Logger.getLogger(AppianScriptContext.class);

    protected static final int MAX_CALLS_TO_CACHE = 4;
    /**
     * Scope value meaning "this context" for the scope-taking methods; any negative value is
     * treated the same way, and the base getScope reports it for every context.
     */
    protected static final int DEFAULT_SCOPE = -1;
    protected static final int scope = DEFAULT_SCOPE;

    /**
     * Holds the timestamp fixed by the first getCurrentTimestamp call, so repeated reads during
     * one evaluation agree.
     */
    protected static final Id ID_CURRENT_TIME = new Id(Domain.CT, "ct"); // constant used to reference current time
    /**
     * Static tables shared by every context and filled once in the static block below; both use
     * the same nine keys, pairing each with a field name here and a Type in BUILTIN_TYPE.
     */
    protected static final Map<String, String> BUILTIN_FN = new HashMap<String, String>();
    protected static final Map<String, Type> BUILTIN_TYPE = new HashMap<String, Type>();
    /**
     * Supplied at construction and only handed out through getEvaluationResultHandler.
     */
    protected final EvaluationResultHandler evaluationResultHandler;

    /**
     * Domain given to keys that arrive in the default domain; may be null, in which case
     * applyDefaultDomain leaves keys unchanged.
     */
    protected final Domain defaultDomain;
    protected AppianBindings bindings;
    protected ServiceContext serviceContext;
    /**
     * Source for getTimeZone and getLocale; starts as the service context and is replaced by
     * setTimeZone with a small anonymous Session.
     */
    protected Session session;
    private String name;
    private String[] nameComponents;
    /**
     * Per-context; getLastException searches up the parent chain, while getExactLastException
     * reads only this field.
     */
    private Throwable lastException;
    private CastFactory castFactory;
    /**
     * Created lazily by overrideServiceMatch, so it stays null for contexts that never override
     * anything.
     */
    private Map<Class<?>, Object> serviceMatchOverrides;
    /**
     * Copied from the parent only at construction; later changes on a parent do not reach existing
     * children.
     */
    private boolean listOfSaveAsChainTrees;
    /**
     * When true, keys whose domain honors binding scope and that are bound above this context
     * become invisible to lookups started at or below it.
     */
    private final boolean createBindingScope;
    private final AppianScriptContext parent;
    static {
        // built in "constants"
        BUILTIN_FN.put("community", "id");
        BUILTIN_FN.put("folder", "id");
        BUILTIN_FN.put("forum", "id");
        BUILTIN_FN.put("group", "id");
        BUILTIN_FN.put("message", "id");
        BUILTIN_FN.put("page", "id");
        BUILTIN_FN.put("thread", "id");
        BUILTIN_FN.put("topic", "id");
        // Only "user" maps to "username" and to Type.STRING; every other key maps to "id" and
        // Type.INTEGER.
        BUILTIN_FN.put("user", "username");

        BUILTIN_TYPE.put("community", Type.INTEGER);
        BUILTIN_TYPE.put("folder", Type.INTEGER);
        BUILTIN_TYPE.put("forum", Type.INTEGER);
        BUILTIN_TYPE.put("group", Type.INTEGER);
        BUILTIN_TYPE.put("message", Type.INTEGER);
        BUILTIN_TYPE.put("page", Type.INTEGER);
        BUILTIN_TYPE.put("thread", Type.INTEGER);
        BUILTIN_TYPE.put("topic", Type.INTEGER);
        BUILTIN_TYPE.put("user", Type.STRING);
    }

    protected AppianScriptContext(AppianScriptContext parent,
                                  AppianBindings bindings,
                                  Domain defaultDomain,
                                  ServiceContext serviceContext,
                                  CastFactory castFactory,
                                  EvaluationResultHandler handler,
                                  boolean createBindingScope) {
        this.parent = parent;
        this.defaultDomain = defaultDomain;
        // A null bindings argument gets a fresh empty AppianBindings, so getBindings never returns
        // null for a newly built context.
        this.bindings = bindings != null ? bindings : new AppianBindings();
        // Goes through the setter so the session field is set to the same object as the service
        // context.
        setServiceContext(serviceContext);
        this.castFactory = castFactory;
        evaluationResultHandler = handler;
        this.createBindingScope = createBindingScope;
        // Chain-tree saving is on when this context's default domain is CHAIN or the parent
        // already had it on, so once on it stays on for every descendant created afterwards.
        listOfSaveAsChainTrees = Domain.CHAIN.equals(defaultDomain) || (parent != null && parent.shouldListOfSaveBeChainTrees());
    }

    /**
     * getValidationLifeCycle and therefore isSailEvaluation rely on this returning a non-null top
     * context.
     */
    public abstract AppianScriptContextTop getAppianTopParent();

    public abstract SaveRequest getCurrentSaveRequest();

    public abstract void setCurrentSaveRequest(SaveRequest saveRequest);

    public abstract void setSaveRequest(SaveRequest saveRequestRef, LocalSideEffectListener listener);

    public abstract SaveRequest getSaveRequest();

    public abstract LocalSideEffectListener getLocalSideEffectListener();

    public abstract List<SaveRequest> getCurrentSaveRequestBatch();

    public abstract void setCurrentSaveRequestBatch(List<SaveRequest> currentSaveRequestRefBatch);

    public abstract TypeService getTypeService();

    @Override
    public final Value getBinding(Id id) {
        // Uses the throwing lookup, so an unbound id raises InvalidVariableException instead of
        // returning null.
        return getAttribute(id);
    }

    public abstract void registerLambda(Id id, LambdaEvaluable lambda);

    public abstract void cacheObject(Object key, Object object);

    public abstract Object getCachedObject(Object key);

    public abstract void clearObjectCache();

    public abstract void useCapability(String setCapability);

    public abstract boolean isCapabilityUsed(String setCapability);

    public abstract boolean isConstantMode();

    public abstract void setConstantMode(boolean constantMode);

    /**
     * Null outside partial evaluation; assertPartialEvaluationMode uses that null to reject signal
     * operations during normal evaluation.
     */
    public abstract SignalRegistry getSignalRegistry();

    public abstract ReactionActivationPointListener getReactionActivationPointListener();

    /*
     * AppianScriptContext methods
     */

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
        // Keeps the time zone and locale source in step with the service context; calling this
        // after setTimeZone discards the time zone set there.
        session = serviceContext;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        // Returns the context itself, not the session field, so callers get the chain-walking
        // getTimeZone and getLocale below.
        return this; // By default, the same as the ScriptContext (which extends Session)
    }

    public int getScope() {
        return DEFAULT_SCOPE;
    }

    public Domain getDefaultDomain() {
        return defaultDomain; // may be null
    }

    public Throwable getLastException() {
        // Walks from this context to the root and returns the first recorded exception, so a child
        // sees an ancestor's exception until it records its own.
        for (AppianScriptContext context = this; context != null; context = context.getAppianScriptParent()) {
            Throwable th = context.lastException;
            if (th != null) {
                return th;
            }
        }
        return null;
    }

    public Throwable getExactLastException() {
        return lastException;
    }

    public void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }

    public Cast getCast(Type<?> to, Type<?> from) {
        // Returns null when no CastFactory was supplied, so callers must check the result before
        // casting.
        return castFactory == null ? null : castFactory.get(to, from);
    }

    CastFactory getCastFactory() {
        return castFactory;
    }

    public void setBindings(AppianBindings newBindings, int bindingsScope) {
        // A negative scope replaces only this context's bindings; a non-negative one climbs to the
        // first context whose getScope matches and throws IllegalArgumentException if none does,
        // which with the base getScope of -1 is every time.
        if (bindingsScope < 0) {
            bindings = newBindings;
            return;
        }
        for (AppianScriptContext context = this;;) {
            if (context.getScope() == bindingsScope) {
                context.bindings = newBindings;
                return;
            }
            context = context.getAppianScriptParent();
            if (context == null) {
                throw illegalScope(bindingsScope);
            }
        }
    }

    public Value getAttribute(Id name, int attributeScope) {
        // A negative scope reads only this context's bindings, with no parent search and no
        // InvalidVariableException; a missing key gives null.
        if (attributeScope < 0) {
            Id id = applyDefaultDomain(name);
            return (Value)getBindings().get(id);
        }
        for (AppianScriptContext context = this;;) {
            if (context.getScope() == attributeScope) {
                Id id = context.applyDefaultDomain(name);
                return (Value)context.getBindings().get(id);
            }
            context = context.getAppianScriptParent();
            if (context == null) {
                throw illegalScope(attributeScope);
            }
        }
    }

    public void setAttribute(Id name, Value value, int attributeScope) {
        AppianScriptContext context = this;

        // move up scopes until we reach the correct target scope.
        while (context.getScope() != attributeScope && attributeScope >= 0) {
            context = context.getAppianScriptParent();
            if (context == null) {
                throw illegalScope(attributeScope);
            }
        }
        // Uses the target context's default domain, which can differ from this context's, so the
        // stored key matches what that context's own lookups will build.
        Id id = context.applyDefaultDomain(name);
        // Calls the two-argument overload on the target context, which notifies bindings listeners
        // and passes no indices.
        context.setAttribute(id, value);
    }

    /**
     * This method is like:
     *
     * <pre>
     * <code>setAttribute(name, value, Optional.empty())</code>
     * </pre>
     *
     * @see #setAttribute(Id, Value, Optional)
     */
    public final void setAttribute(Id name, Value value) {
        setAttribute(name, value, Optional.empty());
    }

    /*
     * ScriptContext / javax.script methods
     */

    @Override
    public void setBindings(Bindings newBindings, int bindingsScope) {
        // Plain javax.script Bindings are wrapped so the AppianBindings overload can store them;
        // AppianBindings instances are passed through unchanged.
        if (!(newBindings instanceof AppianBindings)) {
            newBindings = AppianBindings.wrap(newBindings);
        }
        setBindings((AppianBindings)newBindings, bindingsScope);
    }

    public final Value getAttribute(Id name) {
        Value value = getAttributeOrNull(name);
        // A key bound to a Java null cannot be told apart from a missing key here; both raise
        // InvalidVariableException.
        if (value == null) {
            throw new InvalidVariableException(name);
        }
        return value;
    }

    /**
     * Returns the key under which the given id is bound in the bindings of the given context, or null if it is not bound.
     * @param context
     * @param name
     * @return
     */
    private Id getBoundKey(AppianScriptContext context, Id name) {
        AppianBindings bindings = context.getBindings();
        Domain currentDefaultDomain = context.getDefaultDomain();
        // The bindings resolve the key against the given context's default domain, so the same Id
        // may match different stored keys at different levels of the chain.
        Id boundKey = bindings.getBoundKey(name, currentDefaultDomain);
        return boundKey;
    }

    public final Value getAttributeOrNull(Id name) {
        // Becomes true once the search has moved past a context that creates a binding scope.
        boolean foundOutsideScope = false;
        for (AppianScriptContext context = this;;) {
            Id boundKey = getBoundKey(context, name);
            if (boundKey != null) {
                // Example: a child created with createBindingScope true finds nothing and moves
                // on; its parent binds the key in a domain that honors binding scope, so null is
                // returned instead of the parent's value. Keys in other domains still resolve from
                // the parent.
                if (foundOutsideScope && boundKey.getDomain().isBindingScopeHonored()) {
                    // When we find an id in a parent scope, check if we've gone beyond legal binding scope
                    return null;
                }
                AppianBindings bindings = context.getBindings();
                return (Value)bindings.get(boundKey);
            }
            // Updated after checking the current context, so a scope-creating context still sees
            // its own bindings and only its ancestors are cut off.
            foundOutsideScope |= context.createBindingScope;
            context = context.getAppianScriptParent();
            if (context == null) {
                return null;
            }
        }
    }

    /**
     * Look up a Id and return the AppianContext it was found in.
     * @param name
     * @return returns the AppianContext for the context that contains this id.
     */
    public final AppianScriptContext getContextOfAttribute(Id name) {
        // Same search and scope rules as getAttributeOrNull, but it yields the context holding the
        // binding rather than the value, and throws InvalidVariableException when none qualifies.
        AppianScriptContext context = getContextOfAttributeOrNull(name);
        if (context == null) {
            throw new InvalidVariableException(name);
        }
        return context;
    }

    public final AppianScriptContext getContextOfAttributeOrNull(Id name) {

        boolean foundOutsideScope = false;
        for (AppianScriptContext context = this;;) {
            Id boundKey = getBoundKey(context, name);
            if (boundKey != null) {
                // Mirrors getAttributeOrNull so that value lookups and context lookups agree on
                // which binding is visible.
                if (foundOutsideScope && boundKey.getDomain().isBindingScopeHonored()) {
                    // When we find an id in a parent scope, return null if we've gone beyond legal binding scope
                    return null;
                } else {
                    return context;
                }
            }
            foundOutsideScope |= context.createBindingScope;
            context = context.getAppianScriptParent();
            if (context == null) {
                return null;
            }
        }
    }

    @Override
    public Object getAttribute(String name) {
        // checkKey rejects null and empty names before the Id-based lookup, which throws when the
        // name is unbound.
        return getAttribute(checkKey(name));
    }

    @Override
    public Object getAttribute(String name, int scope) {
        return getAttribute(checkKey(name), scope);
    }

    public Value removeAttribute(Id name, int attributeScope) {
        AppianScriptContext context = this;

        // move up scopes until we reach the correct target scope.
        while (context.getScope() != attributeScope && attributeScope >= 0) {
            context = context.getAppianScriptParent();
            if (context == null) {
                throw illegalScope(attributeScope);
            }
        }
        Id id = context.applyDefaultDomain(name);

        // Returns the removed value, or null when the key was absent at that level.
        return (Value)context.getBindings().remove(id);
    }

    public int getAttributesScope(Id name) {
        // Unlike getAttributeOrNull this ignores binding-scope boundaries and uses plain
        // containsKey with each context's default domain; it returns the scope of the first
        // context holding the key, or -1 when no context does.
        for (AppianScriptContext context = this;;) {
            final Id id = context.applyDefaultDomain(name);
            if (context.getBindings().containsKey(id)) {
                return context.getScope();
            }
            context = context.getAppianScriptParent();
            if (context == null) {
                return DEFAULT_SCOPE;
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------
    //            Appian Custom Methods
    //-----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public AppianBindings getBindings(int bindingsScope) {
        for (AppianScriptContext context = this;;) {
            // A negative scope returns this context's bindings at once; otherwise the search
            // climbs until a context reports that scope.
            if (bindingsScope < 0 || bindingsScope == context.getScope()) {
                return context.getBindings();
            }
            context = context.getAppianScriptParent();
            if (context == null) {
                throw illegalScope(bindingsScope);
            }
        }
    }

    private RuntimeException illegalScope(int scopeValue) {
        // Every scope failure in this class produces this same exception type and message,
        // whatever value was asked for.
        return new IllegalArgumentException("Illegal scope value.");
    }

    @Override
    public int getAttributesScope(String name) {
        return getAttributesScope(checkKey(name));
    }

    @Override
    public final Object removeAttribute(String name, int attributeScope) {
        return removeAttribute(checkKey(name), attributeScope);
    }

    /**
     * Sets or modifies a binding value.
     *
     * @param name the name of the binding.
     * @param value the binding value.
     * @param indices additional indices for modifying binding values.
     */
    public final void setAttribute(Id name, Value value, Optional<Value[]> indices) {
        // Notifies bindings listeners; setAttributeAndSkipNotification is the variant that does
        // not.
        setAttribute0(name, value, indices, /* notifyBindingsListener */true);
    }

    final void setAttribute0(Id name, Value value, Optional<Value[]> indices, boolean notifyBindingsListener) {
        // Writes always go to this context's own bindings, never to a parent's.
        final Id id = applyDefaultDomain(name);
        // Only AppianBindingsTop accepts indices and the notify flag; plain AppianBindings take a
        // simple put, so indices and the flag have no effect there.
        if (bindings instanceof AppianBindingsTop) {
            ((AppianBindingsTop)bindings).put(id, value, indices, notifyBindingsListener);
        } else {
            bindings.put(id, value);
        }
    }

    @Override
    public final void setAttribute(String key, Object value, int attributeScope) {
        // The Object is converted with Value.valueOf before storing, so reads return a Value, not
        // the original object.
        setAttribute(checkKey(key), Value.valueOf(value), attributeScope);
    }

    public final void setAttribute(String key, Object value) {
        setAttribute(checkKey(key), Value.valueOf(value));
    }

    /**
     * Sets the value of the variable and skips change notification.
     *
     * @param id the variable ID
     * @param value the value to set the variable to
     */
    public final void setAttributeAndSkipNotification(Id id, Value value) {
        setAttribute0(id, value, Optional.empty(), /* notifyBindingsListener */false);
    }

    @Override
    public abstract Writer getWriter();

    @Override
    public abstract Reader getReader();

    @Override
    public abstract void setReader(Reader arg0);

    @Override
    public abstract void setWriter(Writer arg0);

    @Override
    public abstract Writer getErrorWriter();

    @Override
    public abstract void setErrorWriter(Writer arg0);

    public AppianBindings getBindings() {
        return bindings;
    }

    /**
     * Null only for the root context; every chain walk in this class stops there.
     */
    public final AppianScriptContext getAppianScriptParent() {
        return parent;
    }

    @Override
    public List<Integer> getScopes() {
        List<Integer> list = new ArrayList<Integer>();
        // Yields this context's scope first and the root's last, so the list always has at least
        // one entry.
        for (AppianScriptContext sc = this;;) {
            list.add(sc.getScope());
            sc = sc.getAppianScriptParent();
            if (sc == null) {
                break;
            }
        }
        return Collections.unmodifiableList(list);
    }

    public Id applyDefaultDomain(Id id) {
        if (id == null) {
            throw new NullPointerException("key can not be null");
        }
        Domain defaultDomain = getDefaultDomain();
        // Example: a key in the default domain looked up in a context whose default domain is
        // CHAIN becomes the same key in CHAIN; keys already in another domain, and all keys when
        // the context has no default domain, pass through unchanged.
        return id.isDefaultDomain() && defaultDomain != null ? new Id(id, defaultDomain) : id;
    }

    /**
     * Used by the String-keyed ScriptContext methods; an Id in the default domain is rebuilt with
     * this context's default domain whatever its value, and a String becomes a new Id of that
     * text.
     */
    protected Id checkKey(Object key) {
        if (key == null) {
            throw new NullPointerException("key can not be null");
        }
        if (key instanceof Id) {
            Id id = (Id)key;
            if (id.isDefaultDomain()) {
                Domain defaultDomain = getDefaultDomain();
                return new Id(defaultDomain, id.getKey());
            }
            return id;
        } else if (key instanceof String) {
            // Empty names are rejected here so they never reach the bindings.
            if ("".equals(key)) {
                throw new IllegalArgumentException("key can not be empty");
            }
            return new Id((String)key);
        } else {
            // Any key that is neither Id nor String is refused with ClassCastException.
            throw new ClassCastException("key should be a Id or String");
        }
    }

    public abstract WorkingCalendar getWorkingCalendar(Value cal);

    public abstract WorkingCalendar getWorkingCalendar(String id);

    public abstract void clearExternalFunctionCallCache();

    public abstract DelayedWriteContext getDelayedExecutionContext();

    public void clearDelayedExecutionContext() {
        // Requires getDelayedExecutionContext to return a non-null context; registered writes are
        // dropped without being run.
        getDelayedExecutionContext().clearDelayedWrites();
    }

    public void writeDelayedExecutions() {
        DelayedWriteContext delayedwriteContext = getDelayedExecutionContext();
        // Skips both steps when nothing is registered, so the external function call cache
        // survives a call with no writes.
        if (delayedwriteContext.areDelayedWritesRegistered()) {
            delayedwriteContext.executeDelayedWrites();
            // Runs after the writes so later external function calls do not reuse results cached
            // before the writes took effect.
            clearExternalFunctionCallCache();
        }
    }

    public abstract void preload(Value[] args);

    public abstract Value evalExternalFunction(EvalPath evalPath,
                                               Id functionId,
                                               String[] argNames,
                                               Value[] values,
                                               AppianScriptContext moreBindings) throws AppianScriptException;

    // Throws InvalidVariableException if the variable is not found
    public final Value getVariable(Id name) {
        // Same lookup as getVariableOrNull but turns a missing variable into
        // InvalidVariableException.
        Value r = Variable.getVariableOrNull(null, name, this, false);
        if (r == null) {
            throw new InvalidVariableException(name);
        }
        return r;
    }

    public Value getVariableOrNull(Id name) {
        return Variable.getVariableOrNull(null, name, this, false);
    }

    public final double getCurrentTimestamp() {
        double now;
        // The first call that finds no stored time reads the clock, stores the value on this
        // context, and later calls that see the binding reuse it, so the time stays fixed for as
        // long as that binding is visible.
        Value r = getVariableOrNull(ID_CURRENT_TIME);
        if (r == null) {
            // Converted with Cast.toKTimestamp so the stored value matches what readers of the
            // binding expect as a TIMESTAMP.
            now = Cast.toKTimestamp(System.currentTimeMillis());
            setAttribute(ID_CURRENT_TIME, Type.TIMESTAMP.valueOf(Double.valueOf(now)));
            return now;
        }
        now = r.doubleValue();
        return now;
    }

    public final int getCurrentDate() {
        // Derived from getCurrentTimestamp, so it also fixes the stored time if none exists yet.
        return CastNumber.dateFromDouble(getCurrentTimestamp());
    }

    /**
     * Identifies the context in which the evaluation occurred. The content is unspecified and subject to change in the
     * future. <em>Not intended for client use.</em>
     *
     * @return string representation of the context string, or "" if not set
     */
    public String getParseContext() {
        try {
            // A missing binding throws InvalidVariableException and a non-String value throws
            // ClassCastException; both end in the catch and yield "".
            String s = (String)getAttribute(AppianBindings.PARSE_CONTEXT).getValue();
            return s != null ? s : "";
        } catch (Exception e) {
            // ignore
            return "";
        }
    }

    public String getTimeZoneID() {
        return getTimeZone().getID();
    }

    public abstract boolean isSaveMode();

    public abstract void pushLoadStorage(ContextReference ctx);

    public abstract ContextReference peekLoadStorage();

    public abstract ContextReference popLoadStorage();

    public abstract void pushLambdaExecutionContext(AppianScriptContext lambdaBatchExecutionContext);

    public abstract AppianScriptContext peekLambdaExecutionContext();

    public abstract AppianScriptContext popLambdaExecutionContext();

    public abstract void pushRuleUuid(String ruleUuid);

    public abstract String peekRuleUuid();

    public abstract void popRuleUuid();

    /**
     * Sets the time zone of this context from the given time zone id, falling back to GMT if the id is not known.
     * A null id is ignored.
     *
     * @param overrideTzid - tzid request parameter
     */

    public void setTimeZone(String overrideTzid) {
        if (overrideTzid != null) {
            // Unknown ids fall back to GMT instead of failing, so a bad request parameter still
            // produces a usable zone.
            final TimeZone timeZone = TimeZoneUtils.getTimeZoneOrGMT(overrideTzid);
            setTimeZone(timeZone);
        }
    }

    /**
     * Sets the timezone of the AppianScriptContext.
     *
     * If a session already exists it adds the existing locale to the new session with timezone information.
     *  If the session is null, the locale will be set to Locale.US.
     *
     * @param timeZone  - configured overriding time zone
     */
    public void setTimeZone(final TimeZone timeZone) {
        // A null zone leaves the current session untouched.
        if (timeZone == null) {
            return;
        }

        if (session != null) {
            // When the zone is already the session's zone nothing is replaced, so the original
            // session object, which may be the service context, stays in place.
            if (!timeZone.equals(session.getTimeZone())) {
                // The locale is captured once here; later locale changes on the old session do not
                // reach the replacement.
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
                // Only the session field changes; serviceContext keeps its original object, so
                // getServiceContext and getTimeZone can then disagree.
                setSession(session);
            }
        } else {
            // Reports the missing session through WarningDetection and then builds a session with
            // Locale.US and the given zone.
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

    @Override
    public TimeZone getTimeZone() {
        // climb the session chain until the timezone is resolved
        for (AppianScriptContext context = this;;) {
            Session session = context.session;
            if (session != null) {
                TimeZone tz = session.getTimeZone();
                if (tz != null) {
                    return tz;
                }
            }
            context = context.getAppianScriptParent();
            if (context == null) {
                break;
            }
        }
        // Reached only when no context in the chain yields a zone.
        return DefaultSession.getDefaultSession().getTimeZone();
    }

    @Override
    public Locale getLocale() {
        // climb the session chain until the locale is resolved
        for (AppianScriptContext context = this;;) {
            final Session session = context.session;
            if (session != null) {
                Locale locale = session.getLocale();
                if (locale != null) {
                    return locale;
                }
            }
            context = context.getAppianScriptParent();
            if (context == null) {
                break;
            }
        }
        return DefaultSession.getDefaultSession().getLocale();
    }

    /**
     * Set an identifying name for this script context. Must not be expensive. Generally used for debugging.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
        // Clears the components so a later getName returns this name rather than rebuilding it.
        nameComponents = null;
    }

    /**
     * Set identifying name (as an array joined lazily) for this script context. Must not be expensive.
     * Generally used for debugging.
     *
     * @param nc
     */
    public void setName(String[] nc) {
        nameComponents = nc;
        // Clears the joined name so getName joins these components on its next call.
        name = null;
    }

    /**
     * Get identifying name for this script context.
     */
    public String getName() {
        Object[] nc = nameComponents;
        // Joining happens once: the result is kept in name and the components are dropped, so
        // later calls skip the loop.
        if (name == null && nc != null) {
            StringBuilder sb = new StringBuilder();
            for (Object o : nc) {
                // Components are joined with no separator, and null entries print as "null"; for
                // example {"a", null, "b"} gives "anullb".
                sb.append(o != null ? o.toString() : "null");
            }
            name = sb.toString();
            nameComponents = null;
        }
        return name;
    }

    /**
     * Allow context to override the ServiceMatch object.
     *
     * @param serviceInterface Interface of the ServiceMatch object to override
     * @param serviceObject ServiceMatch object
     */
    public <T> void overrideServiceMatch(Class<T> serviceInterface, T serviceObject) {
        if (serviceMatchOverrides == null) {
            serviceMatchOverrides = Maps.newHashMap();
        }
        // One override per interface class; a second call for the same class replaces the first.
        serviceMatchOverrides.put(serviceInterface, serviceObject);
    }

    protected <T> T findServiceMatchInner(ServiceContext serviceContext, String keyName, Class<T> serviceInterface) {
        // The base version ignores serviceContext and keyName and answers only from this context's
        // override map; the unchecked cast relies on overrideServiceMatch pairing each class with
        // an instance of it.
        return (serviceMatchOverrides != null) ? (T)serviceMatchOverrides.get(serviceInterface) : null;
    }

    public final <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface) {
        return findServiceMatch(serviceContext, null, serviceInterface);
    }

    public final <T> T findServiceMatch(ServiceContext serviceContext, String keyName, Class<T> serviceInterface) {
        // Each context in the chain is tried from this one upwards, so a child's override hides a
        // parent's for the same interface; null means no context had a match.
        for (AppianScriptContext context = this; context != null; context = context.getAppianScriptParent()) {
            T serviceMatch = context.findServiceMatchInner(serviceContext, keyName, serviceInterface);
            if (serviceMatch != null) {
                return serviceMatch;
            }
        }
        return null;
    }

    // ---

    /** @return true if a ValidationLifeCycle is present */
    public final boolean isSailEvaluation() {
        // True only when the top context returns a ValidationLifeCycle.
        return getValidationLifeCycle() != null;
    }

    /** @return null if getAppianTopParent() says so. */
    public ValidationLifeCycle getValidationLifeCycle() {
        return getAppianTopParent().getValidationLifeCycle();
    }

    /** Fail if you're outside the context of partial evaluation, aka static analysis. */
    protected final void assertPartialEvaluationMode() {
        // Throws IllegalStateException when getSignalRegistry is null; every signal method below
        // calls this first, so they work only while a registry exists.
        Preconditions.checkState(getSignalRegistry() != null, "Must not be called during normal evaluation");
    }

    public final Tree onProjectId(final Value result, Tree treeYieldingIdReference) {
        // Under lifted evaluation a signal-typed result is replaced by the tree its Signal
        // produces; in every other case, including a null result, the given tree is returned
        // unchanged.
        if (useLiftedEvaluationAndNotInsideSyntheticFunction() && result != null && result.getType().isSignalType()) {
            Signal s = ((Signal)result.getValue());
            return s.signalTree();
        } else {
            return treeYieldingIdReference;
        }
    }

    public final Signal getGenerator() {
        assertPartialEvaluationMode();
        return getSignalRegistry().getGenerator();
    }

    public final void pushBindings(IdBindings<Signal> localBindings) {
        assertPartialEvaluationMode();
        getSignalRegistry().pushBindings(localBindings);
    }

    public final Tree findSaveInto(EvalPath calledEvalPath) {
        assertPartialEvaluationMode();
        return getSignalRegistry().findSaveInto(calledEvalPath);
    }

    public final void onInitialEvaluationEnd() {
        assertPartialEvaluationMode();
        getSignalRegistry().onInitialEvaluationEnd();
    }

    public final void runStaticAnalysis() {
        assertPartialEvaluationMode();
        getSignalRegistry().runStaticAnalysis();
    }

    public final boolean addSignalListener(SignalListener listener) {
        assertPartialEvaluationMode();
        return getSignalRegistry().addSignalListener(listener);
    }

    public final boolean removeSignalListener(SignalListener listener) {
        assertPartialEvaluationMode();
        return getSignalRegistry().removeSignalListener(listener);
    }

    public final boolean isEvalPathInactive(EvalPath evalPath) {
        assertPartialEvaluationMode();
        return getSignalRegistry().isEvalPathInactive(evalPath);
    }

    public final void pushRuleBindingsSignals(Id[] bindingIds, Object[] body) {
        assertPartialEvaluationMode();
        getSignalRegistry().pushRuleBindingsSignals(bindingIds, body);
    }

    public final void deregisterDeferredSignal(Signal ruleSignal) {
        assertPartialEvaluationMode();
        getSignalRegistry().deregisterDeferredSignal(ruleSignal);
    }

    public final void registerRuleWithConstantBody(Signal bodySignal) {
        assertPartialEvaluationMode();
        getSignalRegistry().registerRuleWithConstantBody(bodySignal);
    }

    public final IdBindings<Signal> popBindings() {
        assertPartialEvaluationMode();
        return getSignalRegistry().popBindings();
    }

    public final Signal findBinding(Id ruleInputName) {
        assertPartialEvaluationMode();
        return getSignalRegistry().findBinding(ruleInputName);
    }

    public final Signal peekRuleSignal() {
        assertPartialEvaluationMode();
        return getSignalRegistry().peekRuleSignal();
    }

    public final void pushUnknownFunctionSignal(Signal unknownFunctionSignal, Object body) {
        assertPartialEvaluationMode();
        getSignalRegistry().pushUnknownFunctionSignal(unknownFunctionSignal, body);
    }

    public final Signal popUnknownFunctionSignal() {
        assertPartialEvaluationMode();
        return getSignalRegistry().popUnknownFunctionSignal();
    }

    // ---

    public final void pushSyntheticFunctionEval(Id syntheticFunctionId) {
        // Unlike the other signal methods this does nothing without a registry, so callers can use
        // it in both normal and partial evaluation.
        if (getSignalRegistry() == null) {
            return;
        }
        getSignalRegistry().pushSyntheticFunctionEval(syntheticFunctionId);
    }

    public final Id popSyntheticFunctionEval() {
        // Returns null without a registry, matching the no-op push above.
        if (getSignalRegistry() == null) {
            return null;
        }
        return getSignalRegistry().popSyntheticFunctionEval();
    }

    public final boolean isInsideSyntheticFunctionEval() {
        assertPartialEvaluationMode();
        return getSignalRegistry().isInsideSyntheticFunctionEval();
    }

    // ---

    public final Object getSignalBindings() {
        assertPartialEvaluationMode();
        return getSignalRegistry().getSignalBindings();
    }

    public EvaluationResultHandler getEvaluationResultHandler() {
        return evaluationResultHandler;
    }

    @Override
    public abstract AppianScriptContextTop lift();

    /** @return true if the expression should be lifted using LiftedDerefSignal */
    @Deprecated
    public abstract boolean useLiftedEvaluation();

    /** @return true if lifted evaluation is used and evaluation is not inside a synthetic function */
    @Deprecated
    public abstract boolean useLiftedEvaluationAndNotInsideSyntheticFunction();

    public abstract void disableLiftFlagForTesting();

    public abstract boolean requiresChangePropagation();

    // Debugger Methods

    public void print() {
        print(System.out);
    }

    /**
     * Prints this context as level 1 and each ancestor at the next level up to the root, listing
     * every binding with its type and type id.
     */
    public void print(PrintStream pout) {
        AppianScriptContext examineContext = this;
        for (int count = 1;; ++count) {
            AppianBindings bindings = examineContext.getBindings();
            if (bindings.size() == 0) {
                pout.println(examineContext.getName() + " (level " + count + ") (no variables):");
            } else {
                pout.println(examineContext.getName() + " (level " + count + ") (" + bindings.size() + " variables):");
                for (Object entry : bindings.entrySet()) {
                    @SuppressWarnings({ "unchecked" })
                    Map.Entry<Id, Value> binding = ((Map.Entry<Id, Value>)entry);
                    Id id = binding.getKey();
                    Value value = binding.getValue();
                    String msg;
                    // Only the value's toString is guarded; on failure the line shows the
                    // exception in place of the value.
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
            examineContext = (AppianScriptContext)examineContext.getAppianScriptParent();
            if (examineContext == null) {
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Example: a root context named "x" with two bindings, no default domain and a service
        // context prints "x (2 bindings) (top level) (ServiceContext set)".
        String name = getName();
        StringBuilder sb = new StringBuilder(name != null ? name : "");
        Domain defaultDomain = getDefaultDomain();
        AppianBindings bindings = getBindings();
        // The domain is shown only when it is set and is not the DEFAULT domain.
        if (defaultDomain != null && !Domain.DEFAULT.isDomain(defaultDomain)) {
            sb.append(" domain " + defaultDomain);
        }
        if (bindings != null && bindings.size() > 0) {
            sb.append(" (" + bindings.size() + " bindings)");
        }
        if (getAppianScriptParent() == null) {
            sb.append(" (top level)");
        }
        // The session note appears only without a service context, since setServiceContext also
        // sets the session.
        if (getServiceContext() != null) {
            sb.append(" (ServiceContext set)");
        } else if (session != null) {
            sb.append(" (Session set)");
        }
        return sb.toString();
    }

    // ---

    public abstract void onLoopingFunctionStart(ReevaluationMetrics.Kind kind, String customIdentifier, boolean legacyInputs);

    public abstract void onLoopingFunctionEnd();

    public abstract boolean insideLoopingFunction();

    public abstract boolean isUsingCustomIdentifiers();

    public abstract boolean insideLoopingFunction(ReevaluationMetrics.Kind kind, String customIdentifier);

    public abstract void assertNotInsideLoopingFunction();

    public final void setListOfSaveAsChainTrees(boolean listOfSaveAsChainTree) {
        // Affects only this context and contexts created from it later; existing children keep the
        // value they copied at construction.
        listOfSaveAsChainTrees = listOfSaveAsChainTree;
    }

    public final boolean shouldListOfSaveBeChainTrees() {
        return listOfSaveAsChainTrees;
    }
}
