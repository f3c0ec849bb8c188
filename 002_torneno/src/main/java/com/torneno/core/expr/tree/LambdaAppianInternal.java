/*
 * Builds a lambda from unevaluated arguments: every argument but the last declares a parameter,
 * either as a bare variable or as name:type!T, and the last argument is the body. eval0 validates
 * the parameters, moves their names into the RI domain, wraps body and parameters in a Rule, and
 * registers the rule with the context under an Id built from the evaluation path. It returns a
 * reference to that Id. discover runs the same shape checks statically and discovers the body with
 * every parameter bound as a local. eval on pre-evaluated values always fails.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.signal.LiftedLambdaAppianInternal;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashSet;
import java.util.Set;

/**
 * Tree evaluable describing a {@code lambda_appian_internal} function evaluation.
 */
public final class LambdaAppianInternal extends SpecialFunction implements IsLambda {

  public static final String FN_NAME = "lambda_appian_internal";

  /**
   * FN domain ID for the <code>lambda_appian_internal</code> function.
   */
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Default domain for parameter names.
   */
  private static final Domain DOMAIN = Domain.RI;

  public LambdaAppianInternal() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public LambdaAppianInternal(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private LambdaAppianInternal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected LambdaAppianInternal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new LambdaAppianInternal(lexicalEvalPath,lexicalContext, source, id, args);
  }

  @Override
  public final boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) {
    // The body expression is required, so a call with no arguments has nothing to turn into a
    // lambda.
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_ID + " function; expected 1 or more parameters.");
    }

    // length counts parameters only. For example, for (a, b, a+b), body.length is 3, length is 2
    // and body[2] is the expression.
    final int length = body.length - 1;
    final Tree lambdaExpression = body[length];

    // A keyword on the last argument would make it a parameter definition and leave the lambda
    // with no body.
    if (keywords != null && keywords[length] != null) {
      String badKeyword = keywords[length];
      throw new ParseTreeException(FN_ID + " expects final parameter to be its expression value, not a definition of parameter '" + badKeyword + "'.");
    }

    final String[] parameterNames = new String[length];
    final Type[] parameterTypes = new Type[length];
    final Set<Id> keywordsUsed = new HashSet<Id>();
    boolean[] useNullInitializer = new boolean[length];

    // Bind the names for (optional) typing and argument names
    for (int i = 0; i < length; i++) {
      Id parameterName;
      // keywords may be null or shorter than body; in either case the argument is treated as
      // unkeyworded.
      String keyword = keywords != null && i < keywords.length ? keywords[i] : null;
      // In the name:type!T form, the keyword is the name, and the argument must be a variable in
      // the TYPE domain whose key selects the type. For example, b:type!Integer gives the name b
      // and the type looked up by Integer.
      if (keyword != null) {
        parameterName = new Id(keyword);
        if (!(body[i] instanceof IsVariable)) {
          throw new ParseTreeException("A parameter type is incorrectly defined. Parameter: " + (i + 1) + ". Expected syntax: " + FN_ID + "(a, ..., expr) or " + FN_ID + "(a:type!Integer, ..., expr)");
        }
        Id parameterType = body[i].getId();
        if (!parameterType.getDomain().isDomain(Domain.TYPE)) {
          throw new ParseTreeException("A parameter type is incorrectly defined. Parameter: " + (i + 1) + ". Expected syntax: " + FN_ID + "(a, ..., expr) or " + FN_ID + "(a:type!Integer, ..., expr)");
        }
        parameterTypes[i] = Type.getType(parameterType.getOriginalKey());
      } else if (body[i] instanceof IsVariable) {
        parameterName = body[i].getId();
        useNullInitializer[i] = true;
        parameterTypes[i] = Type.VARIANT;
      } else {
        parameterName = null;
      }
      if (parameterName == null) {
        throw new ParseTreeException("A parameter is incorrectly defined. Parameter: " + (i + 1) + ". Expected syntax: " + FN_ID + "(a, ..., expr) or" + " " + FN_ID + "(a:type!Integer, ..., expr)");
      }
      // Names in the default domain move to RI; any domain other than RI is rejected.
      parameterName = localDomain(parameterName);
      // Duplicates are checked after the domain move. For example, (a, a, expr) fails with
      // KEYWORD_DUPLICATE_LOCAL on the second a.
      if (!keywordsUsed.add(parameterName)) {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, new Object[]{parameterName.getOriginalKey()});
      }
      parameterNames[i] = parameterName.getOriginalKey(); // name without the domain
    }

    // The Id is derived from the evaluation path, so evaluating this call under the same path
    // string yields the same Id.
    Id lambdaId = new Id(Domain.LAMBDA, evalPath.toString());
    Rule rule = Rule.RuleBuilder.buildLambda(lambdaId, lambdaExpression, parameterNames, parameterTypes);
    // The current path, context and let binding are handed to the LambdaEvaluable along with the
    // rule. The caller receives only an ID_REFERENCE to that Id.
    context.registerLambda(lambdaId, new LambdaEvaluable(evalPath, context, rule, getLetBinding()));
    Value lambdaReference = Type.ID_REFERENCE.valueOf(lambdaId);
    return lambdaReference;
  }

  /**
   * Default-domain ids get RI with the same key, RI ids pass through unchanged, and ids in any
   * other domain throw ParseTreeException.
   */
  private static Id localDomain(Id id) {
    if (id.isDefaultDomain()) {
      return new Id(DOMAIN, id.getOriginalKey()); // DOMAIN is custom specified for this class
    }
    if (!id.getDomain().isDomain(DOMAIN)) {
      throw new ParseTreeException("Cannot define parameters in domain [" + id.getDomain() + "]");
    }
    return id;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Parameters must stay unevaluated trees so their names and types can be read, so this path
    // always throws.
    throw new ParseTreeException("Cannot evaluate the '" + FN_ID + "' function with pre-evaluated parameters");
  }

  @Override
  public void discover(final DiscoveryBindings bindings) throws ScriptException {
    Tree[] args = getBody();
    if (args == null || args.length == 0) {
      throw new ParseTreeException("Too few parameters for " + FN_ID + " function; expected 1 or more parameters.");
    }
    bindings.treeEvaluable(FN_ID);
    final int length = args.length - 1; // Parameters for abstraction
    final Tree lambdaExpression = args[length];

    // Special bindings for parameters
    DiscoveryBindings paramBindings = new DiscoveryBindings(bindings);
    paramBindings.setDefaultDomain(DOMAIN); // DOMAIN is custom specified for this class
    // Bind the names for (optional) typing and argument names
    for (int i = 0; i < length; i++) {
      Tree parseTree = args[i];
      Structure binding = null;
      Id id = null;
      // For a keyworded parameter, the type argument is discovered in the parameter scope and the
      // keyword becomes the name.
      if (keywords != null && keywords[i] != null) {
        // non-null keyword means we have a parameter with optional typing, so discover the parameter definition
        parseTree.discover(paramBindings);
        id = new Id(keywords[i]);
        binding = Structure.local();
      } else if (parseTree instanceof IsVariable) {
        IsVariable variable = (IsVariable) parseTree;
        id = variable.getId();
        binding = Structure.local();
      } else {
        if (keywords != null && keywords[i] == null) {
          throw new ParseTreeException("A parameter is incorrectly defined. Parameter: " + (i + 1) + ". Expected syntax: " + FN_ID + "(a, ..., expr) or" + " " + FN_ID + "(a:type!Integer, ..., expr)");
        } else {
          throw new ParseTreeException("A parameter is incorrectly defined. Parameter: " + (i + 1) + ". Expected syntax: " + FN_ID + "(a, ..., expr) or" + " " + FN_ID + "(a:type!Integer, ..., expr)");
        }
      }
      // Each parameter is bound as a local under its RI id before the body is discovered, so the
      // body is discovered with all parameters in scope.
      paramBindings.put(localDomain(id), binding);
    }
    lambdaExpression.discover(paramBindings);
  }

  @Override
  protected LiftedTree lift(final LiftedTree[] body, final Id withBindingId, final Id loadBindingId) {
    return new LiftedLambdaAppianInternal(this, body, withBindingId, loadBindingId);
  }
}
