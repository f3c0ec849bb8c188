/*
 * Evaluates an expression while literal object references are overridden by values the caller
 * supplies. Unlike the mock and spy functions, it extends SpecialFunction directly and replaces no
 * rules or functions. eval0 checks the parameter count and evaluates every keyworded parameter in
 * the outer context into a map keyed by its keyword. It then evaluates the last parameter in a
 * context whose literal object reference cache is overridden by that map.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates the last parameter with the object references named by the
 * keywords of the other parameters overridden by those parameters' values.
 */
public class EvalWithObjectReferences extends SpecialFunction {

  public static final String FN_NAME = "evalWithObjectReferences";
  public static final Id FN_ID = new Id(Domain.SYS, EvalWithObjectReferences.FN_NAME);
  /**
   * Capitalises the first letter, so "evalWithObjectReferences" becomes
   * "EvalWithObjectReferences". The result is the label handed to the cache override.
   */
  public static final String NAME_PROPER = FN_NAME.substring(0, 1).toUpperCase() + FN_NAME.substring(1);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new EvalWithObjectReferences();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EvalWithObjectReferences(source, id, args);
      }

    };
  }

  /**
   * The no-argument form takes its source text and argument shape from FN_NAME, with no eval path
   * or context bound.
   */
  public EvalWithObjectReferences() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalWithObjectReferences(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private EvalWithObjectReferences(EvalPath evalPath, AppianScriptContext context, TokenText source, Id id, Args args) {
    super(evalPath, context, source, id, args);
  }

  protected EvalWithObjectReferences(EvalWithObjectReferences copy, Type castType) {
    super(copy, castType);
  }

  private EvalWithObjectReferences(EvalWithObjectReferences copy, Tree[] children) {
    super(copy, children);
  }

  @Override
  public EvalWithObjectReferences withChildren(Tree[] children) {
    return new EvalWithObjectReferences(this, children);
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new EvalWithObjectReferences(this, castType);
  }

  /**
   * This function needs the unevaluated parameter trees, because the body must be evaluated inside
   * the overridden context, so the path with pre-evaluated values always throws.
   */
  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] params) throws ScriptException {
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters");
  }

  protected Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] params) throws ScriptException {
    // The last parameter is the body; every earlier one is a reference override.
    int valueIndex = getBody().length - 1;
    // The path is only tagged with the function name. It is not marked as inside a substituted
    // function, since nothing is substituted here.
    EvalPath nestedPath = evalPath.addKeyword(FN_NAME);
    Value result = params[valueIndex].eval(nestedPath, context);
    return result.dereference().getRuntimeValue();
  }

  private Map<String, Value> getMockedReferenceMap(EvalPath evalPath, AppianScriptContext context, Tree[] params)
      throws ScriptException {
    int mockedReferenceCount = params.length - 1;
    // A keyword on the last parameter means the body was written as an override, so it is
    // rejected.
    if (keywords != null && keywords[mockedReferenceCount] != null) {
      String notAMockedReference = keywords[mockedReferenceCount];
      throw new ParseTreeException(FN_NAME + " expects a Tree for the last parameter, not a reference's stored form of '"
          + notAMockedReference + "'.")
              .inSpan(this)
              .inFunction(new Id(FN_NAME));
    }

    Map<String, Value> referenceMap = new HashMap<>();
    for (int i = 0; i < mockedReferenceCount; i++) {
      // Each keyword is the stored form of a reference and becomes the map key. With no keywords,
      // every override goes under a null key.
      String referenceAsStoredForm = (null == keywords)
          ? null
          : keywords[i];
      Value referenceValue = params[i].eval(evalPath, context);
      // On duplicate keys the later parameter wins. For example, two overrides with the same
      // keyword leave only the second value in the map.
      referenceMap.put(referenceAsStoredForm, referenceValue);
    }

    return referenceMap;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] params) throws ScriptException {
    ParameterCountException.check(params, 1, Integer.MAX_VALUE);

    /*
     * Evaluate the mocked references before they get overriden, so that the
     * parameters of the function get interperted correctly
     */
    Map<String, Value> referenceMap = getMockedReferenceMap(evalPath, context, params);
    return evalInner(evalPath, context.withLiteralObjectReferenceCacheOverride(referenceMap, NAME_PROPER), params);
  }

  /**
   * Makes an instance that shares this source, id and args but is bound to the given path and
   * context.
   */
  @Override
  protected Tree defer0(EvalPath evalPath, AppianScriptContext context) {
    return new EvalWithObjectReferences(evalPath, context, source, id, args);
  }

}
