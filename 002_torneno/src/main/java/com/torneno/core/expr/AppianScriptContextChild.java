package com.torneno.core.expr;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.Map;
import java.util.function.Supplier;

/**
 * This is a child script context instance. Most methods forward directly up to the top parent;
 * load() variables are assigned to the parent's load target. A child may encode its eval path
 * segments through another context, and may read literal object references from its own cache.
 */
public final class AppianScriptContextChild extends AppianScriptContextChildBase {

  /**
   * The context that encodes this child's eval path segments; null to encode through the top
   * context.
   */
  private final EvalPathSegmentEncoder evalPathSegmentEncoder;

  /**
   * The cache of literal object references of this child; null to use the parent's.
   */
  private final Map<String, Value> literalObjectReferenceCacheOverride;

  AppianScriptContextChild(AppianScriptContextBuilder builder) {
    // The parent must be non-null. A null service context falls back to the parent's.
    super(
        builder.getParent(),
        builder.getBindings(),
        builder.getDomain(),
        builder.getServiceContext() != null ? builder.getServiceContext() : builder.getParent().getServiceContext(),
        // For a child script context - build a new cast factory only if an override was given
        builder.getCastFactory(),
        builder.areBindingsScoped(),
        builder.isForceStatelessMode());
    this.evalPathSegmentEncoder = builder.getEvalPathSegmentEncoder();
    this.literalObjectReferenceCacheOverride = builder.getLiteralObjectReferenceCacheOverride();
  }

  @Override
  public AppianScriptContext getLoadAssignmentTarget() {
    return getAppianScriptParent().getLoadAssignmentTarget();
  }

  @Override
  public boolean hasLiteralObjectReferenceCacheOverride() {
    return literalObjectReferenceCacheOverride != null
        || getAppianScriptParent().hasLiteralObjectReferenceCacheOverride();
  }

  @Override
  public Value getCachedLiteralObjectReference(LiteralObjectReference lor, String storedForm, Supplier<Value> ifAbsent) {
    if (literalObjectReferenceCacheOverride == null) {
      return getAppianScriptParent().getCachedLiteralObjectReference(lor, storedForm, ifAbsent);
    }
    return literalObjectReferenceCacheOverride.computeIfAbsent(storedForm, key -> ifAbsent.get());
  }

  @Override
  public String encodeEvalPathSegment(String segmentString) {
    return evalPathSegmentEncoder != null
        ? evalPathSegmentEncoder.encodeEvalPathSegment(segmentString)
        : super.encodeEvalPathSegment(segmentString);
  }

  @Override
  public String decodeEvalPathSegmentCode(int code) {
    return evalPathSegmentEncoder != null
        ? evalPathSegmentEncoder.decodeEvalPathSegmentCode(code)
        : super.decodeEvalPathSegmentCode(code);
  }

  @Override
  public Value<Dictionary> evalPathSegmentCodesAsValue() {
    return evalPathSegmentEncoder != null
        ? evalPathSegmentEncoder.evalPathSegmentCodesAsValue()
        : super.evalPathSegmentCodesAsValue();
  }

  @Override
  public String[] evalPathSegmentsAsStringArray() {
    return evalPathSegmentEncoder != null
        ? evalPathSegmentEncoder.evalPathSegmentsAsStringArray()
        : super.evalPathSegmentsAsStringArray();
  }

  @Override
  public String internCodedString(String codedString) {
    return evalPathSegmentEncoder != null
        ? evalPathSegmentEncoder.internCodedString(codedString)
        : super.internCodedString(codedString);
  }
}
