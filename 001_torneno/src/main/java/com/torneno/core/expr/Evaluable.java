package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.KeywordSupport;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureValue;
import com.torneno.services.ServiceContext;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * T is the value type that eval returns.
 */
public interface Evaluable<T> extends KeywordSupport
{
  public String getName();

  public void setName(String s);

  /**
   * The default does nothing, so implementations that do not track an Id ignore it.
   */
  default void setId(Id id)
  {

  }

  boolean supportsKeywords();
  
  boolean requiresKeywords();

  boolean supportsReferences();

  ReevaluationMetrics.Kind getMetricsKind();

  String getMetricsName();

  /**
   * keywords hold the names given for the arguments and args hold the argument values. This
   * overload works on engine Values.
   */
  Value<T> eval(EvalPath evalPath, String[] keywords, Value[] args, AppianScriptContext scriptContext) throws ScriptException;

  /**
   * This overload works on portable values and has a service context. It may throw any Exception,
   * not only ScriptException.
   */
  PortableTypedValue eval(EvalPath evalPath, String[] keywords, PortableTypedValue[] args, ServiceContext
      ctx, ExpressionEvaluationContext evalContext, ServiceMatch serviceMatch, AppianScriptContext scriptContext)
      throws Exception;

  boolean isCacheable();
  
  default boolean isSystemOnly()
  {
    return false;
  }

  /**
   * analyze, analyzeLiteral and discover take argument structures or trees in place of values.
   * They give the same keywords in kws.
   */
  Structure analyze(StructureBindings bindings, String[] kws, Structure... argStructures) throws ScriptException;

  StructureValue analyzeLiteral(StructureBindings bindings, String[] kws, Structure... argStructures) throws ScriptException;

  void discover(DiscoveryBindings bindings, String[] kws, Tree... argTrees) throws ScriptException;

  boolean hideFromTrace();

  /**
   * There are two overloads: one resolves the category for a given context and path, the other
   * takes none.
   */
  ResourceBoundCategory getResourceBoundCategory(AppianScriptContext asc, EvalPath evalPath);

  ResourceBoundCategory getResourceBoundCategory();

  /**
   * An empty result means this eval supplies no resolution of its own for the reference.
   */
  default Optional<FunctionCall.Resolved> customizedResolve(EvalPath referencePath, AppianScriptContext ctx, Id referenceId)
  {
    return Optional.empty();
  }
  
  /**
   * Gets the set of {@link EvaluationEnvironmentType}s where evaluation supports this eval. An eval is considered to have full support in
   * an environment if its evaluation will produce the same results in that environment that it would produce in the LOW_CODE_PLATFORM evaluation environment.
   * It is acceptable for an eval to have partial support, as long as the caveats of that limitation are well understood. Partial support means that in some
   * limited scenarios or conditions the eval may deviate from how it behaves in the LOW_CODE_PLATFORM.
   * <p>
   * If an eval is not supported in an environment, evaluation in that environment should either
   * produce a runtime error or a parse error.
   *
   * @return The set of {@link EvaluationEnvironmentType}s where this eval supports evaluation. By default only LOW_CODE_PLATFORM.
   */
  default public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes()
  {
    // The set is immutable, so callers cannot add to the default.
    return Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));
  }

  
  /**
   * Given a keyword that has been entered, suggests a list of string enum values which could be provided to the keyword.
   * By default there are no suggestions.
   */
  default List<String> getEnumSuggestionsForRuleInput(String keyword)
  {
    return Collections.emptyList();
  }
}
