/*
 * Handles a call expression whose callee is a data type. The type is looked up from the id's
 * original key, and construction, structure analysis and discovery are handed to a TypeEvaluable
 * built from that type and the record-proxy setting. Evaluation runs eval0, then eval or
 * evalWrapped, then evalType. That path is wrapped in a type performance measurement and a
 * start/stop pair of reevaluation metrics. Failures are rethrown tagged with this node's span and
 * function id. The record-proxy setting is carried through every copy constructor and through
 * defer0.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.performance.Measurement;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

/**
 * Class that captures a FnCall that is a call to a Type.
 */
public final class TypeCall extends DeferredTreeEvaluable {
  /**
   * Passed to every TypeEvaluable this node creates, and decides whether error messages name the
   * call as recordType!{...} or type!...; copies and deferred instances keep it unchanged.
   */
  private final RecordProxyTypesSupport recordProxyTypesSupport;

  /**
   * Defaults to FORBID with no lexical path or context, so error messages use the type! form.
   */
  public TypeCall(TokenText source, Id id, Args args) {
    this(null, null, source, id, args, RecordProxyTypesSupport.FORBID);
  }

  TypeCall(TokenText source, Id id, Args args, RecordProxyTypesSupport recordProxyTypesSupport) {
    this(null, null, source, id, args, recordProxyTypesSupport);
  }

  /**
   * Only defer0 reaches this constructor with a lexical path and context; the other constructors
   * pass null for both.
   */
  private TypeCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args, RecordProxyTypesSupport recordProxyTypesSupport) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    this.recordProxyTypesSupport = recordProxyTypesSupport;
  }

  protected TypeCall(TypeCall copy, Type castType) {
    super(copy, castType);
    recordProxyTypesSupport = copy.recordProxyTypesSupport;
  }

  protected TypeCall(TypeCall copy, Tree[] body) {
    super(copy, body);
    recordProxyTypesSupport = copy.recordProxyTypesSupport;
  }

  @Override
  public TypeCall withChildren(Tree[] body) {
    return new TypeCall(this, body);
  }

  @Override
  public TypeCall withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids allocating an identical copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new TypeCall(this, castType);
  }

  @Override
  protected TypeCall defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds from source, id and args rather than copying, capturing the lexical path and
    // context while keeping the record-proxy setting.
    return new TypeCall(lexicalEvalPath, lexicalContext, source, id, args, recordProxyTypesSupport);
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context) {
    try {
      final Tree[] body = getBody();
      return eval(evalPath, context, body);
    } catch (ExpressionRuntimeException e) {
      // Runtime errors are only annotated with this node's span and function id, not wrapped, so
      // their original type is kept.
      throw e.inSpan(this).inFunction(id);
    } catch (final Exception e) {
      final String message = e.getMessage();
      // A null or empty message, such as "", takes the cause-only constructor instead of passing
      // an empty message through.
      if (message != null && message.length() > 0) {
        throw new AppianScriptException(e.getMessage(), e)
          .inSpan(this)
          .inFunction(id);
      } else {
        throw new AppianScriptException(e)
          .inSpan(this)
          .inFunction(id);
      }
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    final String originalKey = id.getOriginalKey();
    // Keyed on the original key and ended in finally, so the measurement closes even when evalType
    // throws.
    Measurement measurement = context.getExpressionEnvironment().getPerformanceMonitors().getTypePerformanceMonitor().begin(originalKey);
    try {
      return evalType(evalPath, originalKey, context, body);
    } finally {
      measurement.end();
    }
  }

  /**
   * Same flow as eval but with unevaluated child trees; evalType takes Object[] so both paths
   * share it.
   */
  @Override
  public Value evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    String originalKey = id.getOriginalKey();
    Measurement measurement = context.getExpressionEnvironment().getPerformanceMonitors().getTypePerformanceMonitor().begin(originalKey);
    try {
      return evalType(evalPath, originalKey, context, body);
    } finally {
      measurement.end();
    }
  }

  private Value evalType(EvalPath evalPath, String qualifiedTypeName, AppianScriptContext context, Object[] body) throws ParseTreeException {
    final Type type;
    try {
      // Prefers the active type and falls back to the latest deactivated one; an
      // InvalidTypeException becomes a ParseTreeException naming the call.
      type = Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(qualifiedTypeName);
    } catch (InvalidTypeException e) {
      throw new ParseTreeException("Invalid function '" + getTypeCallName(qualifiedTypeName) + "' due to invalid type", e);
    }

    // String.valueOf turns a null qualified name into "null" instead of throwing.
    final String metricKey = String.valueOf(type.getDatatype().getQualifiedName());
    final ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    // Started only after the type resolves, so an invalid type records no metric; the matching
    // stop runs in finally.
    reevaluationMetrics.start(ReevaluationMetrics.Kind.TYPE_CONSTRUCTOR, metricKey);

    final TypeEvaluable<?> typeEvaluable = new TypeEvaluable<>(type,  recordProxyTypesSupport);
    try {
      return typeEvaluable.eval(evalPath, keywords, body, context);
    } catch (ScriptException e) {
      // Only ScriptException is rewrapped here; other exceptions propagate to eval0, which tags
      // them with span and id.
      throw new ParseTreeException("Invalid function '" + getTypeCallName(qualifiedTypeName) + "' evaluation", e);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.TYPE_CONSTRUCTOR, metricKey);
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
    // A null body yields null, not an empty array, and analyze passes that null on to the
    // TypeEvaluable.
    if (body==null) { return null; }
    int length = body.length;
    final Structure[] r = new Structure[length];
    for (int i=0; i<length; i++) {
      r[i] = body[i].analyze(bindings);
    }
    return r;
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // Resolves the type the same way as evalType, but records no performance or reevaluation
    // metrics.
    String qualifiedTypeName = id.getOriginalKey();
    final Type type;
    try {
    type = Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(qualifiedTypeName);
    } catch (InvalidTypeException e) {
    throw new ParseTreeException("Invalid function '" + getTypeCallName(qualifiedTypeName) + "' due to invalid type", e);
    }
    final TypeEvaluable<?> typeEvaluable = new TypeEvaluable<>(type, recordProxyTypesSupport);
    return typeEvaluable.analyze(bindings, keywords, body);
  }

  public String getTypeCallName(String qualifiedTypeName) {
    // With ALLOW the key is parsed as a QName and only its local part is shown, so "{ns}Case"
    // gives "recordType!{Case}"; with FORBID the whole key follows "type!".
    if (recordProxyTypesSupport == RecordProxyTypesSupport.ALLOW) {
      return "recordType!{" + QName.valueOf(qualifiedTypeName).getLocalPart() + "}";
    }
    return "type!" + qualifiedTypeName;
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    final Tree[] body = getBody();
    // Children are discovered before the type lookup, so their bindings are collected even when
    // the type turns out invalid.
    for (Tree tree : body) {
      tree.discover(bindings);
    }
    String qualifiedTypeName = id.getOriginalKey();
    final Type type;
    try {
      // Discovery uses Type.getType rather than the active-or-deactivated lookup. Any exception
      // marks the id invalid at the source line and returns without registering anything.
      type = Type.getType(qualifiedTypeName);
    } catch (final Exception e) {
      bindings.invalidEvaluable(id, TokenText.getLine(source));
      return;
    }
    // Registers this node under the type's QName, then the evaluable under the id and line, then
    // lets the evaluable discover its keywords against the child trees.
    bindings.collectDeferredTreeEvaluable(type.getQName(), this);
    final TypeEvaluable<?> typeEvaluable = new TypeEvaluable<>(type, recordProxyTypesSupport);
    bindings.evaluable(id, typeEvaluable, TokenText.getLine(source));
    typeEvaluable.discover(bindings, keywords, getBody());
  }

  @Override
  protected ResourceBoundCategory calculateResourceBoundCategoryOfFunction() {
    // A type call is always reported as non-IO-bound.
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  public enum RecordProxyTypesSupport {
    ALLOW, FORBID
  }

  // ==========================================
  // Tree Visitor Support methods
  // ==========================================
  @Override
  protected <T> void visitSelf (final TreeVisitor<T> treeVisitor){
    treeVisitor.visit(this);
  }
}
