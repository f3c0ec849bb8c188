/*
 * Represents a literal reference to a record relationship in an expression tree. The relationship
 * UUID is held by the superclass, and this class adds the base record type UUID and an optional
 * path of intermediate relationship UUIDs. Evaluation turns the reference into a value through the
 * context's literal object reference cache. Discovery reports the base record type, the
 * relationship and its resolved relationship data to the bindings. Stored forms and ids come from
 * the injected transformer, while the static helpers build the brace-wrapped UUID and escaped-name
 * text used for ids and error messages.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.PortableRecordRelationshipDataSupplier;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.util.RecordRelationshipUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LiteralRecordRelationshipReference extends RecordBasedLiteralObjectReference {

  /**
   * UUID of the record type the relationship path starts from; it is used both for evaluation and
   * as the record type reported during discovery.
   */
  private final String baseRecordTypeUuid;
  private final PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier;
  private final LiteralObjectReferenceTransformer literalObjectReferenceTransformer;
  /**
   * Relationship UUIDs traversed before reaching this relationship; it may be null, which discover
   * treats as an empty path.
   */
  private final List<String> relationshipPath;

  public LiteralRecordRelationshipReference(
      TokenText source,
      String recordRelationshipUuid,
      String baseRecordTypeUuid,
      PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier,
      List<String> relationshipPath,
      LiteralObjectReferenceTransformer literalObjectReferenceTransformer) {
    // The public entry point leaves the lexical eval path and context null; defer0 supplies them
    // later.
    this(null, null, source, recordRelationshipUuid, baseRecordTypeUuid,
        recordRelationshipDataSupplier, relationshipPath, literalObjectReferenceTransformer);
  }

  private LiteralRecordRelationshipReference(
      EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, String recordRelationshipUuid, String baseRecordTypeUuid,
      PortableRecordRelationshipDataSupplier recordRelationshipDataSupplier, List<String> relationshipPath,
      LiteralObjectReferenceTransformer literalObjectReferenceTransformer) {
    // Passes an empty child array because the reference has no sub-expressions, and the
    // relationship UUID becomes the superclass uuid returned by getUuid().
    super(lexicalEvalPath, lexicalContext, source, new Tree[] {}, recordRelationshipUuid);
    this.baseRecordTypeUuid = baseRecordTypeUuid;
    this.recordRelationshipDataSupplier = recordRelationshipDataSupplier;
    this.relationshipPath = relationshipPath;
    this.literalObjectReferenceTransformer = literalObjectReferenceTransformer;
  }

  /**
   * This copy for a new cast type shares the path list and collaborators with the original instead
   * of duplicating them.
   */
  private LiteralRecordRelationshipReference(LiteralRecordRelationshipReference copy, Type castType) {
    super(copy, castType);
    this.baseRecordTypeUuid = copy.baseRecordTypeUuid;
    this.recordRelationshipDataSupplier = copy.recordRelationshipDataSupplier;
    this.relationshipPath = copy.relationshipPath;
    this.literalObjectReferenceTransformer = copy.literalObjectReferenceTransformer;
  }

  private LiteralRecordRelationshipReference(LiteralRecordRelationshipReference copy, Tree[] body) {
    super(copy, body);
    this.baseRecordTypeUuid = copy.baseRecordTypeUuid;
    this.recordRelationshipDataSupplier = copy.recordRelationshipDataSupplier;
    this.relationshipPath = copy.relationshipPath;
    this.literalObjectReferenceTransformer = copy.literalObjectReferenceTransformer;
  }

  @Override
  public LiteralRecordRelationshipReference withChildren(Tree[] body) {
    return new LiteralRecordRelationshipReference(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids allocating an identical node.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralRecordRelationshipReference(this, castType);
  }

  @Override
  protected Value eval(
      EvalPath evalPath,
      AppianScriptContext context,
      Value[] body)
      throws ScriptException {
    // The unvalidated stored form is the cache key, so repeated evaluations of the same reference
    // in one context reuse the value. The supplier runs only on a cache miss and builds the value
    // from the relationship UUID, the base record type, the path and the current context.
    return context.getCachedLiteralObjectReference(
        this,
        asStoredFormWithoutValidation(),
        () ->
            context.getExpressionEnvironment()
                .getLiteralStorageTypeFactory()
                .createRecordRelationshipAsValue(
                    getUuid(), baseRecordTypeUuid, relationshipPath, context));
  }

  @Override
  public void discover(
      DiscoveryBindings bindings) {
    // Guarding against a null path means the concatenation below always yields at least the
    // relationship's own UUID.
    List<String> nonNullRelationshipPath = Optional.ofNullable(relationshipPath).orElse(Collections.emptyList());

    // Builds the full path ending in this relationship; for example, path [r1, r2] with uuid r3
    // yields [r1, r2, r3].
    List<String> relationshipPathForLiteralUuid =
        Stream.concat(nonNullRelationshipPath.stream(), Stream.of(getUuid()))
            .collect(Collectors.toList());

    // Reports the base record type as used at the token's source line, together with the full
    // path.
    bindings.useLiteralUuidWithRelationshipPath(
        Type.RECORD_TYPE_REFERENCE, baseRecordTypeUuid, TokenText.getLine(source), relationshipPathForLiteralUuid);

    bindings.useLiteralUuid(
        Type.RECORD_RELATIONSHIP,
        asStoredFormWithoutValidation(),
        TokenText.getLine(source));

    // Resolves the relationship data eagerly during discovery through getRelationShipData, so
    // discovery depends on the supplier being able to look it up.
    bindings.addLiteralRecordRelationship(baseRecordTypeUuid, getRelationShipData());
  }

  @Override
  public RecordRelationshipData getRelationShipData() {
    // Uses the lexical context captured by defer0, which is null for nodes built through the
    // public constructor.
    return recordRelationshipDataSupplier.getRecordRelationshipData(getUuid(), baseRecordTypeUuid,
        relationshipPath, getLexicalContext());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // The body is rendered from the original source token, so the printed text matches what was
    // parsed.
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node bound to the given lexical path and context, keeping the same UUIDs, path
    // and collaborators.
    return new LiteralRecordRelationshipReference(lexicalEvalPath, lexicalContext, source, getUuid(), baseRecordTypeUuid,
        recordRelationshipDataSupplier, relationshipPath, literalObjectReferenceTransformer);
  }

  @Override
  public Id asId() {
    return literalObjectReferenceTransformer.asId();
  }

  @Override
  public String asStoredForm()
  {
    return literalObjectReferenceTransformer.asStoredForm();
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return literalObjectReferenceTransformer.asStoredFormWithoutValidation();
  }

  @Override
  public boolean isRecordMapKey() {
    // Returning true marks relationship references as usable as record map keys.
    return true;
  }

  @Override
  public String getMetricKey() {
    // Fixed key that identifies this reference kind for metrics.
    return "RECORD_RELATIONSHIP";
  }

  @Override
  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  public List<String> getRelationshipPath() {
    // Returns the stored list itself, which may be null.
    return relationshipPath;
  }

  /**
   * The id uses the record type reference domain, not a relationship-specific one, and is built
   * from the UUID-bearing formatted text.
   */
  public static Id asId(String recordTypeUuid,
      String recordTypeName,
      List<String> relationshipPath,
      Map<String, String> relationshipUuidsToNames,
      String recordRelationshipIdentifier,
      String relationshipName) {
    String formattedRelationshipReferenceText = getFormattedRelationshipReferenceText(recordTypeUuid,
        recordTypeName,
        relationshipPath,
        relationshipUuidsToNames,
        recordRelationshipIdentifier,
        relationshipName);

    return new Id(Domain.RECORD_TYPE_REFERENCE, formattedRelationshipReferenceText);
  }

  /**
   * Includes UUIDs. For example, record type uuid T named Case, a formatted path that is empty,
   * and relationship uuid R named owner yield {T}Case.relationships.{R}owner, provided escaping
   * leaves the names unchanged.
   */
  public static String getFormattedRelationshipReferenceText(String recordTypeUuid,
      String recordTypeName,
      List<String> relationshipPath,
      Map<String, String> relationshipUuidsToNames,
      String recordRelationshipUuid,
      String recordRelationshipName) {
    return buildFormattedRelationshipReferenceText(recordTypeUuid, recordTypeName, relationshipPath,
        relationshipUuidsToNames, recordRelationshipUuid, recordRelationshipName, true);
  }

  /**
   * Passes empty strings for both UUIDs; they are ignored because includeUuids is false.
   */
  private static String getFormattedRelationshipReferenceTextWithoutUuids(String recordTypeName,
      List<String> relationshipPath, Map<String, String> relationshipUuidsToNames, String recordRelationshipName) {
    return buildFormattedRelationshipReferenceText("", recordTypeName, relationshipPath, relationshipUuidsToNames, "",
        recordRelationshipName, false);
  }

  private static String buildFormattedRelationshipReferenceText(String recordTypeUuid, String recordTypeName,
      List<String> relationshipPath, Map<String, String> relationshipUuidsToNames,
      String recordRelationshipIdentifier, String recordRelationshipName, boolean includeUuids) {
    // Path formatting, including whether UUIDs appear in it, is delegated to the utility with the
    // same flag.
    String formattedRelationshipPath = RecordRelationshipUtils.buildFormattedRelationshipPath(relationshipPath,
        relationshipUuidsToNames, includeUuids);

    StringBuilder referenceText = new StringBuilder();
    // The record type UUID prefix appears only in the UUID-bearing form.
    referenceText.append(includeUuids ? String.format("{%s}", recordTypeUuid) : "");
    referenceText.append(
        String.format("%s.%s%s", escapeName(recordTypeName), formattedRelationshipPath, "relationships"));

    // A null or empty relationship name is treated as invalid, and the key is then written with an
    // empty name. The UUID form therefore shows only {identifier}, and the name-only form ends in
    // a bare dot.
    if (isInvalidLiteralRecordRelationshipReference(recordRelationshipName)) {
      referenceText.append(buildFormattedRelationshipReferenceKeyWithoutRelationshipName(recordRelationshipIdentifier,
          includeUuids));
    } else {
      referenceText.append(buildFormattedRelationshipReferenceKey(recordRelationshipIdentifier, recordRelationshipName,
          includeUuids));
    }

    return referenceText.toString();
  }

  private static boolean isInvalidLiteralRecordRelationshipReference(String recordRelationshipName) {
    return Strings.isNullOrEmpty(recordRelationshipName);
  }

  /**
   * For a valid relationship, the text omits all UUIDs and is prefixed with the domain's original
   * name and an exclamation mark.
   */
  public static String getFriendlyErrorDisplayTextForValidRelationship(String recordTypeName,
      List<String> relationshipPath,
      Map<String, String> relationshipUuidsToNames,
      String recordRelationshipName) {
    String formattedRelationshipReferenceText = getFormattedRelationshipReferenceTextWithoutUuids(recordTypeName,
        relationshipPath, relationshipUuidsToNames, recordRelationshipName);

    return String.format("%s!%s", Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName(), formattedRelationshipReferenceText);
  }

  /**
   * For an invalid relationship, the UUID-bearing text is kept, so the message still shows the
   * identifier even when the name is empty.
   */
  public static String getFriendlyErrorDisplayTextForInvalidRelationship(String recordTypeUuid,
      String recordTypeName,
      List<String> relationshipPath,
      Map<String, String> relationshipUuidsToNames,
      String recordRelationshipIdentifier,
      String recordRelationshipName) {
    String formattedRelationshipReferenceText = getFormattedRelationshipReferenceText(recordTypeUuid,
        recordTypeName, relationshipPath,
        relationshipUuidsToNames, recordRelationshipIdentifier,
        recordRelationshipName);

    return String.format("%s!%s", Domain.RECORD_TYPE_REFERENCE.getOriginalDomainName(), formattedRelationshipReferenceText);
  }

  private static String buildFormattedRelationshipReferenceKeyWithoutRelationshipName(String recordRelationshipIdentifier,
      boolean includeUuids) {
    return buildFormattedRelationshipReferenceKey(recordRelationshipIdentifier, "", includeUuids);
  }

  /**
   * For example, identifier R with name owner gives .{R}owner with UUIDs and .owner without; the
   * identifier is not used in the name-only form.
   */
  private static String buildFormattedRelationshipReferenceKey(String recordRelationshipIdentifier, String recordRelationshipName,
      boolean includeUuids) {
    return includeUuids ?
        String.format(".{%s}%s", recordRelationshipIdentifier, escapeName(recordRelationshipName)) :
        String.format(".%s", escapeName(recordRelationshipName));
  }
}
