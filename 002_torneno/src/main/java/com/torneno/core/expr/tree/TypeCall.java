/*
 * Evaluates, analyzes and discovers a type constructor call, resolving the type from the id's
 * original key and handing the arguments and keywords to a TypeEvaluable. eval0 reads the body
 * trees and evaluates them, turning any failure into a script exception tagged with this call's
 * span and function id. The Value and Tree entry points both run evalType inside a performance
 * measurement, and evalType wraps the constructor in reevaluation metrics. Evaluation and analysis
 * resolve the type with the active-or-latest-deactivated lookup and fail on an unknown type.
 * Discovery uses Type.getType and records an invalid evaluable in that case.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.performance.Measurement;
import com.torneno.common.performance.Performance;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedFunction;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Evaluates a Type constructor (e.g. type!Date)
 */
public final class TypeCall extends DeferredTreeEvaluable {

  /**
   * Shared by all instances as a child of the parse performance tracker; each measurement is keyed
   * by the type name being constructed.
   */
  private static Performance performance = new Performance(Parse.performance, "type");

  public TypeCall(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }
  private TypeCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected TypeCall defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new TypeCall(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context) {
    // ExpressionRuntimeException is already a script error, so it only gains span and function id,
    // while any other exception is wrapped.
    try {
      Tree[] body = getBody();
      return eval(evalPath, context, body);
    }
    catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(id);
    }
    catch (Exception e) {
      String message = e.getMessage();
      // A null or empty message, e.g. "", uses the constructor without a message text.
      if (null != message && message.length() > 0) {
        throw new AppianScriptException(e.getMessage(), e).inSpan(this).inFunction(id);
      } else {
        throw new AppianScriptException(e).inSpan(this).inFunction(id);
      }
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    String originalKey = id.getOriginalKey();
    // The measurement is ended in finally so a failed construction still closes it.
    Measurement measurement = performance.begin(originalKey);
    try {
      return evalType(evalPath, originalKey, context, body);
    }
    finally {
      measurement.end();
    }
  }

  /**
   * Same timing and path as the Value[] overload but with unevaluated trees; evalType accepts
   * Object[] so both kinds reach TypeEvaluable.
   */
  @Override
  public Value evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    String originalKey = id.getOriginalKey();
    Measurement measurement = performance.begin(originalKey);
    try {
      return evalType(evalPath, originalKey, context, body);
    }
    finally {
      measurement.end();
    }
  }

  /**
   * An unknown type name becomes a ParseTreeException naming type!<name>, and a ScriptException
   * raised by the constructor is wrapped in the same way.
   */
  private Value evalType(EvalPath evalPath, String qualifiedTypeName, AppianScriptContext context, Object[] body) throws ParseTreeException {
    Type type;
    try {
      type = Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(qualifiedTypeName);
    }
    catch (InvalidTypeException e) {
      throw new ParseTreeException("Invalid function 'type!" + qualifiedTypeName + "' due to invalid type", e);
    }

    // String.valueOf lets a missing qualified name still produce a metric key instead of failing
    // here.
    final String metricKey = String.valueOf(type.getDatatype().getQualifiedName());
    // Every start is matched by the stop in the finally block, even when the constructor throws.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.TYPE_CONSTRUCTOR, metricKey);

    TypeEvaluable typeEvaluable = new TypeEvaluable(type);
    try {
      return typeEvaluable.eval(evalPath, keywords, body, context);
    }
    catch (ScriptException e) {
      throw new ParseTreeException("Invalid function 'type!" + qualifiedTypeName + "' evaluation", e);
    }
    finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.TYPE_CONSTRUCTOR, metricKey);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings) throws ScriptException {
    return analyze(bindings, analyzeChildren(bindings));
  }

  @Override
  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    return analyzeChildren(bindings, getBody());
  }

  @Override
  protected Structure[] analyzeChildren(StructureBindings bindings, Tree[] body) throws ScriptException {
    // A null body yields null rather than an empty array; otherwise each child is analyzed in
    // order, so result index i belongs to argument i.
    if (body == null) {
      return null;
    }
    int length = body.length;
    Structure[] r = new Structure[length];
    for (int i=0; i<length; i++) {
      r[i] = body[i].analyze(bindings);
    }
    return r;
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body)
      throws ScriptException {

    // Uses the same type lookup as evaluation, so analysis and evaluation agree on which type a
    // name means.
    String qualifiedTypeName = id.getOriginalKey();
    Type type;
    try {
      type = Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(qualifiedTypeName);
    } catch (InvalidTypeException e) {
      throw new ParseTreeException("Invalid function 'type!" + qualifiedTypeName + "' due to invalid type", e);
    }

    TypeEvaluable typeEvaluable = new TypeEvaluable(type);
    return typeEvaluable.analyze(bindings, keywords, body);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Discover children before discovering self
    Tree[] body = getBody();
    // Children are discovered even when the type itself later turns out to be invalid.
    for (Tree tree : body) {
      tree.discover(bindings);
    }

    String qualifiedTypeName = id.getOriginalKey();
    Type type;
    try {
      // Any exception from the lookup records an invalid evaluable with this call's source line
      // and ends discovery of this node.
      type = Type.getType(qualifiedTypeName);
    } catch (Exception e) {
      // Do what we can here if the type does not actually exist: record an invalid evaluable
      bindings.invalidEvaluable(id, TokenText.getLine(source));
      return;
    }

    // Registers this tree under the type's QName before the evaluable itself is recorded.
    bindings.collectDeferredTreeEvaluable(type.getQName(), this);

    TypeEvaluable typeEvaluable = new TypeEvaluable(type);

    bindings.evaluable(id, typeEvaluable, TokenText.getLine(source));
    // The body is fetched again here and passed with the keywords so the constructor can discover
    // its own arguments.
    typeEvaluable.discover(bindings, keywords,getBody());
  }

  @Override
  protected final LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    // Lifting wraps this call as a LiftedFunction over the already lifted children and the two
    // binding ids.
    return new LiftedFunction(this, body, withBindingId, loadBindingId);
  }
}
