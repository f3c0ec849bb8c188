/*
 * Defines a system-only special function that evaluates its arguments itself. It keeps the values
 * that dereference to parse trees and turns each tree's variables into context references bound to
 * that tree's lexical context. A factory creates instances. withChildren, withCastType and defer0
 * return copies with a new body, a new cast type or a lexical binding. eval0 wraps the work with
 * metrics and attaches its span to errors. Other code can call the static findEffectiveInputs
 * overloads directly.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Return the effective inputs (as ContextReferences) for all parse trees
 * passed as arguments.
 *
 * Each input is dereferenced to determine whether it is a parse tree. If it
 * is a parse tree, the variables of the tree are collected.
 */
public final class EffectiveInputsOfTree extends SpecialFunction {
  public static final String FN_NAME = "effectiveInputsOfTree";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * The no-argument factory method uses the default constructor. The other method builds an
   * instance from parsed source, id and args with no lexical eval path or context.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new EffectiveInputsOfTree();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EffectiveInputsOfTree(null, null, source, id, args);
      }
    };
  }

  private EffectiveInputsOfTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Args args) {

    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private EffectiveInputsOfTree(EffectiveInputsOfTree copy, Type castType) {
    super(copy, castType);
  }

  private EffectiveInputsOfTree(EffectiveInputsOfTree copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public EffectiveInputsOfTree withChildren(Tree[] body) {
    return new EffectiveInputsOfTree(this, body);
  }

  private EffectiveInputsOfTree() {
    // The default instance builds its token text and args from the function name alone.
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
  }

  @Override
  public boolean isSystemOnly() {
    return true;
  }

  @Override
  public Tree withCastType(Type castType) {
    // If the cast type has not changed, this same instance is returned instead of a copy.
    if (sameCastType(castType)) {
      return this;
    }

    return new EffectiveInputsOfTree(this, castType);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());

    try {
      return findEffectiveInputsOfTree(evalPath, context, body);
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    }
  }

  private Value findEffectiveInputsOfTree(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    // Keywords are checked before any argument is evaluated, so a bad name fails without
    // evaluating the arguments.
    validateKeywords();
    Referable[] dependenciesArray = findEffectiveInputs(evalPath, context, body);
    return Type.LIST_OF_CONTEXT_REFERENCE.valueOf(dependenciesArray);
  }

  public static Referable[] findEffectiveInputs(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    Collection<ContextReference> dependencies = new ArrayList<>();

    for (int i = 0; i < body.length; i++) {
      // Each argument is evaluated under its own path, extended with a keyword and its position,
      // so arguments 0 and 1 get different eval paths.
      Value bodyValue = body[i].eval(evalPath.addKeyword("effectiveInputsOfTree").addPosition(i), context);

      Value target = bodyValue.dereference().getRuntimeValue();

      // Values that are not parse trees are skipped silently, so arguments without trees give an
      // empty list.
      if (Type.PARSE_TREE.equals(target.getType())) {
        Tree tree = (Tree) target.getValue();
        // References are bound to the tree's own lexical context, not to the caller's context.
        addDependenciesOfTreeTo(dependencies, tree, tree.getLexicalContext());
      }
    }

    return dependencies.toArray(new Referable[0]);
  }

  /**
   * Return the effective inputs of a single tree, resolved against the given context.
   */
  public static List<ContextReference> findEffectiveInputs(AppianScriptContext context, Tree body) {
    List<ContextReference> dependencies = new ArrayList<>();
    addDependenciesOfTreeTo(dependencies, body, context);
    return dependencies;
  }

  private static void addDependenciesOfTreeTo(Collection<ContextReference> dependencies, Tree tree,
      AppianScriptContext effectiveContext) {
    // A null tree adds nothing.
    if (tree == null) {
      return;
    }

    // Variables are sorted by name so the resulting order is stable
    Set<Discovery.VariableInfo> variables = tree.getVariables();
    ArrayList<Discovery.VariableInfo> variablesList = new ArrayList<>(variables);
    variablesList.sort(Comparator.comparing(Discovery.VariableInfo::getVariableName));
    for (Discovery.VariableInfo variable : variablesList) {
      Id baseId = variable.getBase();
      Value[] indices = variable.getIndices();
      // A variable without indices becomes a plain id reference. With indices, a select referable
      // is composed over the base id, so a base with one index value gives a selection of that
      // index from the id.
      if (indices == null) {
        dependencies.add(new ContextReference(new IdReferable(baseId, effectiveContext), effectiveContext));
        continue;
      }
      IdReferable idRef = new IdReferable(baseId, effectiveContext);
      Select.SelectReferable selectRef = Select.SelectReferable.composeReferable(idRef, indices);
      dependencies.add(new ContextReference(selectRef, effectiveContext));
    }
  }

  private void validateKeywords() {
    String[] keywords = getKeywords();
    // With no keywords, every argument is positional. Otherwise each keyword must be "expression".
    if (keywords == null) {
      return;
    }
    for (String keyword : keywords) {
      if (!"expression".equals(keyword)) {
        throw new FunctionException("Unsupported parameter name \"" + keyword + "\"");
      }
    }
  }


  @Override
  public boolean supportsDuplicateKeywords() {
    return true;
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Value-based evaluation is refused because eval0 evaluates the argument trees itself.
    throw new FunctionException("EffectiveInputsOfTree function cannot be invoked directly");
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new EffectiveInputsOfTree(lexicalEvalPath, lexicalContext, source, id, args);
  }
}
