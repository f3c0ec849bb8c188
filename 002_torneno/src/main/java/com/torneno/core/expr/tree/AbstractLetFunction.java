/*
 * Evaluates let-style special functions: the last argument is the result and each earlier one
 * defines a local variable, either as "name: value" or as a bare variable. eval00 sizes
 * per-definition state, evaluateResult validates the arguments, getKeywords turns each definition
 * into a unique local-domain Id, and processBindings passes a running context through the
 * subclass's evalBinding, one definition at a time and in order. The result expression is then
 * evaluated in that final context. discover applies the same naming rules when bindings are found
 * statically, eval with pre-evaluated values always throws, and lift wraps the call in a
 * LiftedLet.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.CoreConfiguration;
import com.torneno.core.Structure;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedLet;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

public abstract class AbstractLetFunction extends SpecialFunction {

  protected static final Value NULL_VALUE = Type.NULL.valueOf(null);

  /**
   * Indexed by definition position. It is reallocated on each eval00 call and set by getId when a
   * definition is a bare variable with no initializer. processBindings reads it, so it must be
   * allocated before getKeywords runs.
   */
  private boolean[] useNullInitializer;
  
  /**
   * Reads CoreConfiguration on the first call and caches the negated flag in this static instance,
   * so later calls do not read the configuration again.
   */
  static final BooleanSupplier isArbitraryDomainDisabled = new BooleanSupplier() {
      
      private Boolean arbitraryDomainDisabled = null;
      
      @Override
      public boolean getAsBoolean() {
        if (arbitraryDomainDisabled == null) {
          CoreConfiguration config = (CoreConfiguration) ConfigurationFactory.getConfiguration(CoreConfiguration.class);
          arbitraryDomainDisabled = !config.isArbitraryDomainSupported();
        }
        return arbitraryDomainDisabled;
      }
    };  
  
  /**
   * Set as the default domain of the discovery bindings, so unqualified names in a let body
   * resolve to LOCAL.
   */
  static final Domain DEFAULT_DOMAIN = Domain.LOCAL;

  public AbstractLetFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }
  
  final Value eval00(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
    // empty or missing body is reported by evaluateResult
    useNullInitializer = new boolean[body != null && body.length > 0 ? body.length - 1 : 0];
    return evaluateResult(evalPath, context, body);
  }
  
  /**
   * @param body all the parameters passed to the let function
   * @return the result of evaluate with the last body element
   * @throws ScriptException
   */
  private Value evaluateResult(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body)
      throws ScriptException {
    if (body == null || body.length == 0) {
      throw new ParseTreeException(
              "Too few parameters for " + getFunctionName(false) + " function; expected 1 or more parameters.")
                  .inSpan(this)
                  .inFunction(new Id(getFunctionName(false)));
    }

    // Index of the result expression, which is also the number of definitions.
    int length = body.length - 1;

    // *GOTCHA* No bracket keywords allowed on the last parameter
    if (keywords != null && keywords[length] != null) {
      String badKeyword = keywords[length];
      throw new ParseTreeException(getFunctionName(true) + " expects final parameter to be its result value, not a definition of local variable '" + badKeyword + "'.")
        .inSpan(this).inFunction(new Id(getFunctionName(false)));
    }

    // getKeywords writes into useNullInitializer, so this call relies on eval00 having sized that
    // array first.
    Id[] keywordIds = getKeywords(body);

    // All definitions are bound before the result is evaluated, so the result sees every local
    // variable.
    AppianScriptContext contextWithBindings = processBindings(evalPath, context, keywordIds, body);

    // Only the binding and result work is measured here; the finally block stops the metric even
    // when evaluation throws.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      Type outputType = getCastType(); // Expected output type for the function e.g. used in cast() to Boolean[]
      Tree valueExpression = body[length];
      // Passing the caller's expected type on lets the result expression produce it directly, for
      // example when the let sits inside a cast to Boolean[].
      valueExpression.setCastType(outputType);
      return getReturnValue(evalPath, valueExpression, contextWithBindings, body);
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  private Id[] getKeywords(final Tree[] body) {
    int length = body.length - 1;
    // Aligned with body positions 0..length-1, so evalBinding can take keywordIds[i] together with
    // body[i].
    final Id[] keywordIds = new Id[length];
    final Set<Id> keywordsUsed = new HashSet<>();

    for (int i = 0; i < length; i++) {
      // Keywords may be null or shorter than the body; positions with no keyword fall back to the
      // bare-variable form.
      final String keyword = keywords != null && i < keywords.length ? keywords[i] : null;

      Id id = getId(body, i, keyword);

      try {
        id = localDomain(id);
      } catch (ParseTreeException pte) {
        throw pte.inSpan(this).inFunction(new Id(getFunctionName(false)));
      }

      // Keywords must be unique.
      final boolean uniqueKeyword = keywordsUsed.add(id);
      // Uniqueness is checked after localDomain, so two definitions that map to an equal Id
      // collide even if they were written differently.
      if (!uniqueKeyword) {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, new Object[] { keyword })
            .inSpan(this).inFunction(new Id(getFunctionName(false)));
      }
      keywordIds[i] = id;
    }
    return keywordIds;
  }
  
  private Id localDomain(Id id) {
    // Unqualified names are moved into LOCAL and keep their original key.
    if (id.isDefaultDomain()) {
      return new Id(Domain.LOCAL, id.getOriginalKey());
    }
    // Non-standard domains are rejected only when arbitrary domains are turned off in the
    // configuration; otherwise the Id is kept as written.
    if (isArbitraryDomainDisabled.getAsBoolean() && !id.getDomain().isStandard()) {
      throw new ParseTreeException("Cannot define variable in domain [" + id.getDomain() + "]");
    }
    return id;
  }
  
  private Id getId(final Tree[] body, final int bodyIndex, final String keyword) {
    Id id;
    // A keyword takes priority over the body tree, whose value then acts as the initializer.
    if (keyword != null) {
      // e.g. let(name: 123, expr)
      id = new Id(keyword);
    } else if (body[bodyIndex] instanceof IsVariable) {
      // e.g. let(local!name, expr)
      id = body[bodyIndex].getId();
      // A bare variable has no initializer expression, so evalBinding is told to bind it with a
      // null initializer.
      useNullInitializer[bodyIndex] = true;
    } else {
      id = null;
    }
    if (id == null) {
      // Any other form is rejected; the parameter number in the message counts from 1.
      throw new ParseTreeException("A variable is incorrectly defined. "
              + "Parameter: " + (bodyIndex + 1) + ". Expected syntax: " + getFunctionName(false)
              + "(local!a, ..., expr) or "  + getFunctionName(false) + "(local!a:10, ..., expr)")
              .inSpan(this)
                  .inFunction(new Id(getFunctionName(false)));
    }

    return id;
  }

  /**
   * Each binding within the let isn't strictly nested to the preceding binding. This calculates the "withContext"
   * binding for the current iteration (which is the same as the preceding in most cases).
   *
   * @param body        let body expressions
   * @param keywordIds  the keywords corresponding to body
   * @param context     incoming context
   * @return the "withContext" to use for the next expression
   */
  private AppianScriptContext processBindings(final EvalPath evalPath, final AppianScriptContext context,
      final Id[] keywordIds, final Tree[] body) throws ScriptException {
    final int length = body.length - 1;
    // The base hook returns null, which makes the managed storage key null and the first-run flag
    // false.
    final LoadStorageInfo loadStorageInfo = getLoadStorageInfo(evalPath, keywordIds, context);
    final Value<String> managedStorageKey = (loadStorageInfo != null) ? loadStorageInfo.managedStorageKey : null;
    final boolean isFirstManagedStorageRun = loadStorageInfo != null && loadStorageInfo.isFirstManagedStorageRun;

    // Read once before the loop, so every binding sees the same load-storage reference.
    final ContextReference managedStorageRef = context.peekLoadStorage();

    AppianScriptContext withContext = context;
    final String contextName = getFunctionName(true);

    for (int i = 0; i < length; i++) {
      final Id id = keywordIds[i];
      final Tree parseTree = body[i];
      final boolean nullInitializer = useNullInitializer[i];

      final String originalKey = id.getOriginalKey(Domain.DEFAULT);
      ReevaluationMetrics.startParam(i, originalKey);
      try {
        // Each definition gets its own eval path keyed by its Id and position, which separates the
        // bindings' paths from each other and from the result's path.
        final EvalPath bindingEvalPath = evalPath.addLoadBindingKey(id, i);
        // evalBinding gets both the incoming context and the running withContext, so each subclass
        // decides how one binding nests within the previous ones.
        withContext = evalBinding(bindingEvalPath, context, managedStorageKey, isFirstManagedStorageRun, managedStorageRef, withContext, id, parseTree, nullInitializer, i);
        withContext.setName(contextName);
      } finally {
        // The finally block closes the per-parameter metric even when evalBinding throws.
        ReevaluationMetrics.stopParam(i, originalKey);
      }
    }

    return withContext;
  }

  private Value getReturnValue(final EvalPath evalPath, final Tree valueExpression,
      final AppianScriptContext internalContext, final Tree[] body) throws ScriptException {
    final int length = body.length - 1;
    // The result is keyed by function name and its index; for a 3-entry body the index is 2.
    return valueExpression.eval(evalPath.addKeyword(getFunctionName(false), length), internalContext);
  }

  protected abstract String getFunctionName(boolean isFirstLetter);

  protected abstract AppianScriptContext evalBinding(final EvalPath evalPath, final AppianScriptContext context, final Value<String> managedStorageKey,
      final boolean isFirstManagedStorageRun, final ContextReference managedStorageRef, final AppianScriptContext withContext, final Id id,
      final Tree parseTree, final boolean nullInitializer, final int i) throws ScriptException;


  /**
   * Subclasses that support managed storage override this; returning null turns that feature off.
   */
  protected LoadStorageInfo getLoadStorageInfo(EvalPath evalPath, Id[] keywordIds, AppianScriptContext context) {
    return null;
  }


  /**
   * Container class for information about LoadStorage if applicable
   */
  final static class LoadStorageInfo {
    private final Value<String> managedStorageKey;
    private final boolean isFirstManagedStorageRun;

    public LoadStorageInfo(Value<String> managedStorageKey, boolean isFirstManagedStorageRun) {
      this.managedStorageKey = managedStorageKey;
      this.isFirstManagedStorageRun = isFirstManagedStorageRun;
    }
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] args = getBody();
    // This applies the same arity rule as evaluateResult, so an empty let fails at discovery as
    // well.
    if (args == null || args.length == 0) {
      throw new ParseTreeException("Too few parameters for " + getFunctionName(false) +
              " function; expected 1 or more parameters.")
              .inSpan(this)
                  .inFunction(new Id(getFunctionName(false)));
    }
    bindings.treeEvaluable(this.id);
    final int length = args.length - 1;
    Tree valueExpression = args[length];
    // A child scope, so names defined here are visible only inside this let and not in the
    // caller's bindings.
    DiscoveryBindings localBindings = new DiscoveryBindings(bindings);
    localBindings.setDefaultDomain(DEFAULT_DOMAIN);
    for (int i = 0; i < length; i++) {
      Tree parseTree = args[i];
      Id id = null;
      if (keywords != null && keywords[i] != null) {
        // Keyword initializers are discovered in the local scope before their own name is added,
        // so they can see earlier definitions but not themselves.
        parseTree.discover(localBindings);
        id = new Id(keywords[i]);
      } else if (parseTree instanceof Variable) {
        Variable variable = (Variable) parseTree;
        // A bare variable has no initializer to discover; only its Id is registered.
        id = variable.getId();
      } else if (keywords != null && keywords[i] == null) {
        throw new ParseTreeException("A variable is incorrectly defined. "
              + "Parameter: " + (i + 1) + ". Expected syntax: " + getFunctionName(false)
              + "(local!a, ..., expr) or "  + getFunctionName(false) + "(local!a:10, ..., expr)")
              .inSpan(this)
                  .inFunction(new Id(getFunctionName(false)));
      } else {
        throw new ParseTreeException("A variable is incorrectly defined. "
                + "Parameter: " + (i + 1) + ". Expected syntax: " + getFunctionName(false)
                + "(local!a, ..., expr) or "  + getFunctionName(false) + "(local!a:10, ..., expr)")
                .inSpan(this)
                    .inFunction(new Id(getFunctionName(false)));
      }
      try {
        // Registered in the same normalized form that getKeywords uses during evaluation.
        localBindings.put(localDomain(id), Structure.local());
      } catch (ParseTreeException pte) {
        throw pte.inSpan(this).inFunction(new Id(getFunctionName(false)));
      }
    }
    // This runs after every definition is registered, so the result expression can see all of
    // them.
    valueExpression.discover(localBindings);
  }

  @Override
  public final Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    // Let bindings need unevaluated trees to bind in order, so evaluating from already computed
    // values is always refused.
    throw new ParseTreeException("Cannot evaluate the '" + getFunctionName(false) + "' function with pre-evaluated parameters");
  }

  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedLet(this, body, withBindingId, loadBindingId);
  }

}
