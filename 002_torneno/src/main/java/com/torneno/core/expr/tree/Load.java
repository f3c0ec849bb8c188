/*
 * Implements the load function, whose bindings keep their values across re-evaluations instead of
 * being recomputed each time. getLoadStorageInfo derives a storage key from the eval path,
 * prepares a dictionary bucket for it in the managed load storage when the context has one, and
 * reports whether that bucket was just created. evalBinding takes that key and flag and binds each
 * value in one of two ways: in the managed storage under the key and a per-binding key, or as an
 * attribute of the root context under a PARSE-domain alias built from the eval path. On later runs
 * a cached value is bound as a context reference rather than re-evaluated, unless it was marked
 * dynamic. Evaluation time is reported to ReevaluationMetrics under the LOAD kind.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.DynamicValue;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Referable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.DebuggerService;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Load extends AbstractLetFunction
{

  public static final String FN_NAME = "load";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  /**
   * Capitalised form of the name: "load" becomes "Load", which getFunctionName(true) returns.
   */
  private static final String NAME_PROPER = Character.toUpperCase(FN_NAME.charAt(0)) + FN_NAME.substring(1);

  /**
   * Each thread lazily gets its own empty ArrayDeque on first access, so the deque is never shared
   * between threads.
   */
  static final ThreadLocal<Deque<Object[]>> LOOP_EVALUATIONS = new ThreadLocal<Deque<Object[]>>()
  {
    @Override
    protected Deque<Object[]> initialValue()
    {
      return new ArrayDeque<>();
    }
  };

  public Load() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Load(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Load(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Load defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Load(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body)
      throws ScriptException {
    // Stop sits in the finally block so the LOAD metric is closed even when evaluation throws.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.LOAD);
    try {
      return super.eval00(evalPath, context, body);
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.LOAD);
    }
  }


  @Override
  public LoadStorageInfo getLoadStorageInfo(EvalPath evalPath, Id[] keywordIds, AppianScriptContext context) {
    // The looping-function check runs only when there are keyword bindings and the context has no
    // load storage; with managed storage it is skipped.
    if (keywordIds.length > 0 && context.peekLoadStorage() == null) {
      context.assertNotInsideLoopingFunction();
    }
    Value<String> managedStorageKey = getManagedLoadStorageKey(evalPath, context);
    // Creates the storage bucket for the key if it is missing; the returned flag says whether
    // stored values exist that could be reused.
    boolean isFirstManagedStorageRun = initLoadStorage(evalPath, managedStorageKey, context);
    return new LoadStorageInfo(managedStorageKey, isFirstManagedStorageRun);
  }

  @Override
  public AppianScriptContext evalBinding(EvalPath evalPath, AppianScriptContext context,
      Value<String> managedStorageKey, boolean isFirstManagedStorageRun, ContextReference managedStorageRef,
      AppianScriptContext loadContext, Id id, final Tree parseTree, boolean nullInitializer, int bindingPosition) throws ScriptException {
    // For a path rendering as p, the value is cached under PARSE id p and the dynamic marker under
    // p followed by '*'.
    String parseIdString = evalPath.toString();
    Id parseIdAlias = new Id(Domain.PARSE, parseIdString);
    Id bindIdAlias = new Id(Domain.PARSE, parseIdString + '*');
    // Cache entries and flags are written to the top-level context, while the lookups below start
    // from the current context.
    AppianScriptContext rootContext = context.getAppianTopParent();
    final AppianBindings rootBindings = rootContext.getBindings();

    Value storeValue = null;
    // A null initializer presets a typed null, so the expression is not evaluated later unless a
    // cached value replaces it first.
    if (nullInitializer) {
      storeValue = Type.NULL.valueOf(null);
    }
    // find cached result

    AppianScriptContext curCtx = context;
    // Lambda literals bypass both caches and are bound as evaluated, without being stored.
    final boolean isLambdaLiteral = parseTree instanceof IsLambda;
    boolean cached = false;
    // Reference to the root-context attribute that holds the cached value; this is bound in place
    // of the value itself.
    final ContextReference idRef = new ContextReference(new IdReferable(parseIdAlias, rootContext), rootContext);

    ContextReference loadBindingManagedStorageRef = null;

    boolean isDynamicValue = false;
    // A true marker left by an earlier run means the value was dynamic, which disables reuse from
    // either cache.
    Value isdynamicValueValue = curCtx.getAttributeOrNull(bindIdAlias);
    if (isdynamicValueValue != null) {
      isDynamicValue = isdynamicValueValue.booleanValue();
    }

    if (managedStorageRef != null && !isLambdaLiteral) {
      Referable base = managedStorageRef.getReferable();
      Value<?> bindingKey = getBindingKey(id, bindingPosition);
      // Points at storage[managedStorageKey][bindingKey], so each call site and binding gets its
      // own slot.
      Referable indexed = Select.SelectReferable.composeReferable(base, managedStorageKey, bindingKey);
      loadBindingManagedStorageRef = new ContextReference(indexed, base.getContext());

      // Reuse the value already held in the managed load storage
      if (!isFirstManagedStorageRun && !isDynamicValue) {
        // A failure means the slot written on an earlier run cannot be read; it is rethrown as
        // IllegalStateException naming the reference.
        try {
          storeValue = loadBindingManagedStorageRef.dereference();
        } catch (Exception e) {
          throw new IllegalStateException(
              String.format("Failed to dereference %s. Is the load storage being manually manipulated?", loadBindingManagedStorageRef), e);
        }
        // Flag set on an earlier run when the stored value had NULL type; together with a string
        // null read back, it restores the NULL cast.
        Value isNullCast = (Value) rootBindings.get(new Id(Domain.FLOW, parseIdString));
        // Unwraps Variant layers to find the stored runtime type; a value that is not a Variant
        // gives null, and the reference is bound without a cast.
        Value runtimeValue = getRuntimeValue(storeValue);
        Type cast = runtimeValue == null ? null : runtimeValue.getType();
        cast = (isNullCast != null && Type.STRING.nullValue().equals(runtimeValue)) ? Type.NULL : cast;
        if (cast != null) {
          storeValue = Type.CONTEXT_REFERENCE.valueOf(loadBindingManagedStorageRef.alias(cast, false));
        } else {
          storeValue = Type.CONTEXT_REFERENCE.valueOf(loadBindingManagedStorageRef);
        }
        cached = true;
      }
    } else {
      // Without managed storage, search from the current context up through script parents for a
      // non-deferred value cached under the parse alias.
      for (; curCtx != null; curCtx = curCtx.getAppianScriptParent()) {
        AppianBindings checkBindings = curCtx.getBindings();
        if (checkBindings != null) {
          Value check = (Value) checkBindings.get(parseIdAlias);
          if (check != null && !Type.DEFERRED.equals(check.getType())) {
            // A dynamic value is found but not reused, so the search stops and the expression is
            // evaluated again.
            cached = !isDynamicValue;
            if (cached) {
              storeValue = Type.CONTEXT_REFERENCE.valueOf(idRef);
            }
            break;
          }
        }
      }
    }

    // The id is bound to NULL_VALUE as a placeholder in a new context parented to loadContext, and
    // the final value replaces it at the end.
    AppianBindings localBindings = new AppianBindings(id, NULL_VALUE);
    AppianScriptContext newLoadContext = AppianScriptContextBuilder.init().parent(loadContext).bindings(localBindings).domain(DEFAULT_DOMAIN).build();

    if (storeValue == null) {
      // find the bind
      storeValue = parseTree.evalAndAllowBind(evalPath, loadContext, newLoadContext, id, parseTree.getBody());
    }
    // Taken from the value as evaluation returned it, before it is dereferenced below.
    boolean isDynamic = storeValue instanceof DynamicValue;

    // unbox the Value
    if (!cached) {
      // Cached values are already context references and are bound unchanged; fresh values are
      // dereferenced first.
      if (storeValue != null) {
        storeValue = storeValue.dereference();
      }
      // A non-literal expression that evaluates to a lambda id reference is rejected with
      // INVALID_LOAD_LAMBDA.
      if (!isLambdaLiteral && isLambda(storeValue)) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_LOAD_LAMBDA, new Object[] {parseTree.toString()}).inSpan(this).inFunction(new Id(getFunctionName(false)));
      }
      if (!isLambdaLiteral) {
        // Non-dynamic values go to managed storage when it exists; dynamic values fall through to
        // the root-context cache and get the '*' marker.
        if (loadBindingManagedStorageRef != null && !isDynamic) {
          Value original = storeValue;
          if (storeValue != null) {
            Type cast = storeValue.getType();
            // For a NULL-typed value the FLOW flag is set, so a later run that reads back a string
            // null restores the NULL cast.
            if (Type.NULL.equals(cast)) {
              rootContext.setAttributeAndSkipNotification(new Id(Domain.FLOW, parseIdString), Type.BOOLEAN.valueOf(1));
            } else if (Type.LIST_OF_NULL.equals(cast)) {
              // Use no cast for a list of nulls
              cast = null;
            }
            // The slot is aliased with the value's own type so later reads keep it; a null value
            // is written through the plain reference.
            loadBindingManagedStorageRef = loadBindingManagedStorageRef.alias(cast, false);
          }
          // The value is written through the possibly aliased reference, and the binding holds a
          // reference to the slot rather than the value.
          loadBindingManagedStorageRef.setValue(original);
          storeValue = Type.CONTEXT_REFERENCE.valueOf(loadBindingManagedStorageRef);
        } else {
          // Cached under the parse alias so the parent search above finds it on the next run.
          rootContext.setAttributeAndSkipNotification(parseIdAlias, storeValue);
          if (isDynamic) {
            rootContext.setAttributeAndSkipNotification(bindIdAlias,
                Type.BOOLEAN.valueOf(1));
          }
          storeValue = Type.CONTEXT_REFERENCE.valueOf(idRef);
        }
      }
    }
    // Replaces the NULL_VALUE placeholder with the final value or reference before the context is
    // returned.
    localBindings.put(id, storeValue);
    return newLoadContext;
  }

  /**
   * Example: with the debugger enabled, position 2 gives the key "2"; otherwise the binding id's
   * original key is used.
   */
  private static Value<?> getBindingKey(Id id, int bindingPosition) {
    // In debug mode the binding position is used as the key
    return DebuggerService.isEnabled() ? Type.STRING.valueOf(String.valueOf(bindingPosition))
        : Type.STRING.valueOf(id.getOriginalKey());
  }

  /**
   * Makes sure the managed load storage is a dictionary with a bucket for the key and writes it
   * back. Returns false when the context has no storage reference, true when the storage or the
   * bucket had to be created, and false when both already existed.
   */
  public static boolean initLoadStorage(EvalPath evalPath, Value<String> managedStorageKey, AppianScriptContext context) {

    ContextReference managedStorageRef = context.peekLoadStorage();
    if (managedStorageRef == null) {
      return false;
    }
    boolean isFirstManagedStorageRun = false;
    Value loadStorage;
    try {
      // Causes auto-deref
      loadStorage = managedStorageRef.dereference();
    } catch (Exception ignore) {
      // Storage that cannot be read is treated as empty and rebuilt.
      loadStorage = null;
    }

    if (loadStorage == null || loadStorage.isNull()) {
      // When the storage is a selection into a base variable, the base is first made a usable
      // list: null or a list of nulls becomes an empty Variant list, and null entries of a Variant
      // list become typed-null Variants in place.
      if (managedStorageRef.getReferable() instanceof Select.SelectReferable) {
        Select.SelectReferable select = (Select.SelectReferable) managedStorageRef.getReferable();
        IdReferable id = new IdReferable(select.getId(), select.getContext());
        Value baseValue = id.dereference();
        if (baseValue == null || baseValue.isNull() || Type.LIST_OF_NULL == baseValue.getType()) {
          id.setValue(Type.LIST_OF_VARIANT.valueOf(new Variant[0]));
        } else if (Type.LIST_OF_VARIANT.equals(baseValue.getType())) {
          // Replace null entries with typed null values
          Variant[] values = (Variant[]) baseValue.getValue();
          for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
              values[i] = new Variant(Type.NULL.nullValue());
            }
          }
        }
      }
      loadStorage = Dictionary.empty();
      isFirstManagedStorageRun = true;
    }

    // Strips Variant wrappers, rebuilding a typed value at each layer, until the value inside is
    // reached.
    while (loadStorage.getValue() instanceof Variant) {
      Variant variant = (Variant) loadStorage.getValue();
      loadStorage = variant.getType().valueOf(variant.getValue());
    }

    // Anything other than a dictionary, for example a stored list, fails with INVALID_LOAD_STATE
    // naming the type.
    if (!Type.DICTIONARY.equals(loadStorage.getType())) {
      throw new ExpressionRuntimeException(ErrorCode.INVALID_LOAD_STATE, new Object[] {String.valueOf(loadStorage.getType())});
    }

    // Bucket for this call site's key; each binding's slot lives inside it.
    Value stateBucket = loadStorage.select(context, managedStorageKey);

    if (stateBucket.isNull()) {
      Value<Dictionary> emptyDictionary = Dictionary.empty();

      // Adds an empty dictionary at the key; a missing bucket also counts as a first run even when
      // the storage already existed.
      loadStorage = loadStorage.update(context, emptyDictionary, new Value[] {managedStorageKey});
      isFirstManagedStorageRun = true;
    }
    // Written back on every call, so the unwrapped and possibly extended dictionary replaces what
    // was stored.
    managedStorageRef.setValue(loadStorage);
    return isFirstManagedStorageRun;
  }

  /**
   * Returns the eval path without the looping segment when inside a looping function that does not use
   * custom identifiers; otherwise returns the full eval path.
   *
   * @param evalPath of the current function
   * @param context with bindings state
   */
  private Value<String> getManagedLoadStorageKey(EvalPath evalPath, AppianScriptContext context) {
    String targetEvalPath;
    if (context.insideLoopingFunction() && !context.isUsingCustomIdentifiers()) {
      targetEvalPath = evalPath.removeLoopingFnSegment().toString();
    } else {
      targetEvalPath = evalPath.toString();
    }
    return Type.STRING.valueOf(targetEvalPath);
  }


  /**
   * Follows nested VARIANT values, keeping the type of the innermost Variant, and rebuilds a value
   * of that type; returns null for null or for any value not of VARIANT type.
   */
  private Value getRuntimeValue(Value value) {
    Object innerValue = value;
    Type cast = null;
    while (innerValue instanceof Value && Type.VARIANT == ((Value) innerValue).getType()) {
      Variant variant = (Variant) ((Value) innerValue).getValue();
      cast = variant.getType();
      innerValue = variant.getValue();
    }
    return cast == null ? null : cast.valueOf(innerValue);
  }

  /**
   * True only for a non-dynamic ID_REFERENCE whose Id is in the LAMBDA domain; null, other types
   * and a null Id give false.
   */
  private boolean isLambda(Value storeValue) {
    if (storeValue instanceof DynamicValue) {
      return false;
    }
    if (storeValue == null || !Type.ID_REFERENCE.equals(storeValue.getType()))
      return false;

    Id idRef0 = (Id) storeValue.getValue();

    return idRef0 == null ? false : Domain.LAMBDA.isDomain(idRef0.getDomain());
  }

  @Override
  public String getFunctionName(boolean initialUppercase) {
    return initialUppercase ? NAME_PROPER : FN_NAME;
  }
}
