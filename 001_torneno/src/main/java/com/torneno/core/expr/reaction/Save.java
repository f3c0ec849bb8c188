/*
 * Implements the save function, whose two parameters are target and value. Evaluating it performs
 * no save. It checks the argument count, evaluates the target only on a save path, and wraps
 * itself and its unevaluated body in a SaveTree. That tree is returned as a REACTION_TREE value
 * for ReactionTree activation later. The value parameter gets an implicit binding SAVE_VALUE,
 * which discovery binds to an unknown structure. The clearObjectCache flag defaults to true and is
 * carried into every copy and deferred instance.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Save extends PublicSpecialFunction implements InformsClearObjectCache {
  public static final String FN_NAME = "save";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final Id SAVE_VALUE = new Id(Domain.SAVE, "value");

  /**
   * Positional order of the parameters. getImplicitBindingsForInput(int) uses it to map an index
   * to a name.
   */
  private static final String[] KEYS = {"target", "value"};
  private static final Map<String, Set<Id>> IMPLICIT_BINDINGS_MAP = createImplicitBindingsMap();

  /**
   * Passed into each SaveTree that eval0 builds. During activation, it decides whether a triggered
   * save clears the object cache.
   */
  private boolean clearObjectCache = true;

  private static Map<String, Set<Id>> createImplicitBindingsMap() {
    // A LinkedHashMap keeps target before value when the map is iterated.
    Map<String, Set<Id>> implicitBindingsMap = new LinkedHashMap<>();
    implicitBindingsMap.put("target", Collections.emptySet());
    implicitBindingsMap.put("value", Collections.singleton(SAVE_VALUE));
    return implicitBindingsMap;
  }

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      public SpecialFunction newInstance() {
        return new Save();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Save(source, id, args);
      }
    };
  }

  public Save() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Save(TokenText source, Id id, Args args) {
    // No lexical path or context yet. defer0 supplies them later.
    this(null, null, source, id, args);
  }

  private Save(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Save(Save copy, Type castType) {
    super(copy, castType);
    this.clearObjectCache = copy.clearObjectCache;
  }

  protected Save(Save copy, Tree[] body) {
    super(copy, body);
    this.clearObjectCache = copy.clearObjectCache;
  }

  @Override
  public Save withChildren(Tree[] body) {
    return new Save(this, body);
  }

  @Override
  public Save withCastType(Type castType) {
    // An unchanged cast type reuses this instance instead of copying.
    if (sameCastType(castType)) {
      return this;
    }
    return new Save(this, castType);
  }

  @Override
  protected Save defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The flag is copied through getClearObjectCache() rather than the field. A subclass that
    // overrides the getter therefore passes its answer into the plain Save returned here.
    Save deferred = new Save(lexicalEvalPath, lexicalContext, source, id, args);
    deferred.clearObjectCache = getClearObjectCache();
    return deferred;
  }

  @Override
  public boolean getClearObjectCache() {
    return clearObjectCache;
  }

  public Id getFunctionId() {
    return FN_ID;
  }

  @Override
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    // Returns a fresh copy, so callers can change it without altering the shared static map.
    return new LinkedHashMap<>(IMPLICIT_BINDINGS_MAP);
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(String input) {
    // The lookup is case-insensitive, so "Value" matches. Unknown names give an empty set.
    return getImplicitBindingsMap().getOrDefault(input.toLowerCase(), Collections.emptySet());
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(int inputIndex) {
    // Index 0 maps to target, which has no bindings. Index 1 maps to value, which gives
    // SAVE_VALUE. Index 2 or higher gives an empty set.
    return inputIndex < KEYS.length ? getImplicitBindingsForInput(KEYS[inputIndex]) : Collections.emptySet();
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // save is not allowed in constant mode
    context.disallowConstantMode(FN_NAME);
    // Runs after the constant-mode check. Fewer or more than 2 arguments fail, and the error
    // carries this span and getFunctionId().
    try {
      ParameterCountException.check(body, 2, 2);
    } catch (ParameterCountException e) {
      throw e.inSpan(this).inFunction(this.getFunctionId());
    }

    boolean clearCache = getClearObjectCache();
    // The target's result is discarded. The SaveTree keeps the unevaluated body.
    evaluateSaveTargetIfInEvalPath(evalPath, context, body);
    SaveOperator saveOp = new SaveOperator(this, body);
    ReactionTree reactionTree = new SaveTree(evalPath, context, saveOp, Type.SAVE, clearCache);
    return Type.REACTION_TREE.valueOf(reactionTree);
  }

  private void evaluateSaveTargetIfInEvalPath(EvalPath evalPath, AppianScriptContext context,Tree[] body) throws ScriptException {
    if (evalPath.isOnSavePath()) {
      body[0].eval(evalPath, context);
    }
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters");
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.REACTION;
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // SAVE_VALUE is bound in child bindings, so references to it inside value resolve during
    // discovery while the caller's bindings stay unchanged.
    DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, bindings.getDefaultDomain());
    localBindings.set(SAVE_VALUE, Structure.unknown());

    super.discover(localBindings);
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }

  @Override
  public Id[] getParameterIds() {
    Args args = getArgs();
    String[] keywords = args.getKeywords();
    // A call written with positional arguments has no keywords, so it falls back to target and
    // value.
    if (keywords == null) {
      keywords = new String[]{"target", "value"};
    }

    return getRuleParameterIdsFromKeywords(keywords);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
