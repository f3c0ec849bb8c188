package com.torneno.core.expr.portable.reference;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.ControlPanelReferenceConstants;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.expr.lor.records.RecordSearchResultOption;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Represents various types of Literal Object References.  These include:
 *  {@link #RECORD_TYPE_REFERENCE}, ex: a!recordType(uuid)
 *  {@link #RECORD_ACTION_REFERENCE}, ex: a!recordType(uuid).actions.actionUuid
 *  {@link #USER_FILTER_REFERENCE}, ex: a!recordType(uuid).filters.userFilterUuid
 *  {@link #RECORD_FIELD_REFERENCE}, ex: a!recordType(uuid).fields.fieldUuid
 *  {@link #RELATED_RECORD_FIELD_REFERENCE}, ex: a!recordType(uuid).fields.fieldUuid
 *  {@link #RECORD_FIELD_METADATA_REFERENCE}, ex: a!recordType(uuid).fields.fieldUuid.ui.fieldNameLabel
 *  {@link #RECORD_FIELD_PROPERTIES_REFERENCE}, ex: a!recordType(uuid).fields.fieldUuid.properties.nullValue
 *  {@link #RECORD_SEARCH_RESULTS_REFERENCE}, ex: a!recordType(uuid).searchResults.fieldUuid
 *  {@link #RECORD_SEARCH_RESULTS_OPTION}, ex: a!recordType(uuid).searchResults.fieldUuid.optionUuid
 *  a!recordType(uuid).relationships.relUuid
 *  {@link #PORTAL_REFERENCE}, ex: url!portal(uuid)
 *  {@link #PORTAL_PAGE_REFERENCE}, ex: url!portal(uuid).pages.pageUuid
 *  {@link #TRANSLATION_STRING_REFERENCE}, ex: ts!(ts_key)
 *  {@link #TRANSLATION_VARIABLE_REFERENCE}, ex: ts!(ts_key).tvs.tv_key
 *  {@link #SITE_REFERENCE}, ex: url!site(uuid)
 *  {@link #SITE_PAGE_REFERENCE}, ex: url!site(uuid).pages.pageUuid
 *  {@link #CONTROL_PANEL_REFERENCE}, ex: controlPanel!(uuid) //represents a controlPanelInterface:
 *  {@link #CONTROL_PANEL_INTERFACE_TYPE_REFERENCE}, ex: controlPanel!(uuid).interfaceType.uuid
 *
 * Each LiteralObjectReferenceType represents the reference type's prefix (ex: url!site) and logic to match
 * parts in a portable string.
 *
 */
public enum LiteralObjectReferenceType {
  /**
   * Constants are scanned in declaration order by fromStoredForm and fromId, and the first match
   * wins. A broader matcher must stay below the narrower ones that share its prefix or domain.
   * Top-level types have no property key and a single segment.
   */
  RECORD_TYPE_REFERENCE(LiteralObjectReference.RECORD_REFERENCE_PREFIX, null,
      (keySegments) -> keySegments.length == 1, x -> true, Domain.RECORD_TYPE_REFERENCE, false, Type.RECORD_TYPE_REFERENCE),
  RECORD_ACTION_REFERENCE(LiteralObjectReference.RECORD_ACTION_PREFIX, "actions",
      (keySegments) -> keySegments.length == 3, x -> true, Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_TYPE_REFERENCE),
  USER_FILTER_REFERENCE(LiteralObjectReference.USER_FILTER_PREFIX, "filters",
      (keySegments) -> keySegments.length == 3, x -> true, Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_TYPE_REFERENCE),
  /**
   * For stored forms this accepts only plain fields. Nested ones (containing "@") and related ones
   * (more than two "/"-separated parts) fall through to later constants with the same prefix. In
   * fromId its exact three-segment shape wins over RELATED_RECORD_FIELD_REFERENCE, which also
   * accepts three segments.
   */
  RECORD_FIELD_REFERENCE(LiteralObjectReference.RECORD_FIELD_PREFIX, "fields",
      (keySegments) -> keySegments.length == 3, x -> !isStoredFormNestedFieldReference(x) &&
          !isStoredFormRelatedFieldReference(x), Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  /**
   * Stored forms containing "@" are left to the nested field type.
   */
  RECORD_FIELD_METADATA_REFERENCE(LiteralObjectReference.RECORD_FIELD_METADATA_PREFIX, "ui",
      LiteralObjectReferenceType::isRecordFieldMetadataReference, x -> !isStoredFormNestedFieldReference(x),
      Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  RECORD_FIELD_PROPERTIES_REFERENCE(LiteralObjectReference.RECORD_FIELD_PROPERTIES_PREFIX, "properties",
      LiteralObjectReferenceType::isRecordFieldPropertiesReference, x -> !isStoredFormNestedFieldReference(x),
      Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  //intermediate reference type matching a search results reference that has no option suffix
  RECORD_SEARCH_RESULTS_REFERENCE(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX, "searchResults",
      LiteralObjectReferenceType::isRecordSearchResultsField, x -> !isStoredFormNestedFieldReference(x) && !endsWithRecordSearchOption(x),
      Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  /**
   * Shares its prefix with RECORD_SEARCH_RESULTS_REFERENCE. The two stored-form predicates split
   * on whether the string ends with a RecordSearchResultOption name, so at most one of them
   * accepts a given non-nested stored form.
   */
  RECORD_SEARCH_RESULTS_OPTION(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX, "searchResults",
      LiteralObjectReferenceType::isRecordSearchResultOption, x -> !isStoredFormNestedFieldReference(x) && endsWithRecordSearchOption(x),
      Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  /**
   * Matched on "relationships" as the second-to-last segment, e.g. [recordType, relationships,
   * relUuid].
   */
  RECORD_RELATIONSHIP_REFERENCE(LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX, "relationships",
      parts -> parts.length >= 3 && "relationships".equalsIgnoreCase(parts[parts.length - 2]),
      x -> true, Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_RELATIONSHIP),
  /**
   * Reached for stored forms only after RECORD_FIELD_REFERENCE rejects them. Its predicate does
   * not look for "@", so NESTED_RECORD_FIELD_REFERENCE only sees nested stored forms this one
   * rejects. The predicate throws UnsupportedOperationException unless the string contains the
   * field or search results prefix; the startsWith check in fromStoredForm runs first and ensures
   * that.
   */
  RELATED_RECORD_FIELD_REFERENCE(LiteralObjectReference.RECORD_FIELD_PREFIX, "fields",
      parts -> parts.length >= 3 && "fields".equalsIgnoreCase(parts[parts.length - 2]),
      LiteralObjectReferenceType::isStoredFormRelatedFieldReference, Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  //nested data references come as, recordType!...!relationships..@relationshipType, recordType!...!fields..@fieldType
  NESTED_RECORD_FIELD_REFERENCE(LiteralObjectReference.RECORD_FIELD_PREFIX, "fields",
        parts -> parts.length > 3 && !isRecordFieldMetadataReference(parts),
        LiteralObjectReferenceType::isStoredFormNestedFieldReference, Domain.RECORD_TYPE_REFERENCE, true, Type.RECORD_FIELD),
  PORTAL_REFERENCE(LiteralObjectReference.PORTAL_REFERENCE_PREFIX, null,
      (keySegments) -> keySegments.length == 1, x -> true, Domain.PORTAL_REFERENCE, false, Type.PORTAL_REFERENCE),
  PORTAL_PAGE_REFERENCE(LiteralObjectReference.PORTAL_PAGE_REFERENCE_PREFIX, "pages",
      keySegments -> keySegments.length == 3, x -> true, Domain.PORTAL_REFERENCE, true, Type.PORTAL_REFERENCE),
  TRANSLATION_STRING_REFERENCE(LiteralObjectReference.TRANSLATION_STRING_PREFIX, null,
      (keySegments) -> keySegments.length >= 1 && (keySegments.length < 3 ||
          !"tvs".equalsIgnoreCase(keySegments[keySegments.length - 2])), x -> true, Domain.TS, false, Type.TRANSLATION_STRING_DESIGN_OBJECT,
      Type.TRANSLATION_SET_DESIGN_OBJECT),
  TRANSLATION_VARIABLE_REFERENCE(LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX, null,
      (keySegments) -> keySegments.length >= 1, x -> true, Domain.TS, true, Type.TRANSLATION_STRING_DESIGN_OBJECT,
      Type.TRANSLATION_SET_DESIGN_OBJECT, Type.TRANSLATION_VARIABLE_DESIGN_OBJECT),
  SITE_REFERENCE(LiteralObjectReference.SITE_REFERENCE_PREFIX, null,
      keySegments -> keySegments.length == 1, x -> true, Domain.SITE_REFERENCE, false, Type.SITE_REFERENCE),
  SITE_PAGE_REFERENCE(LiteralObjectReference.SITE_PAGE_REFERENCE_PREFIX, null,
      keySegments -> keySegments.length == 3, x -> true, Domain.SITE_REFERENCE, true, Type.SITE_REFERENCE),
  /**
   * Built through the Supplier constructor, so Type.getType runs on each get rather than when the
   * enum is initialized.
   */
  CONTROL_PANEL_REFERENCE(LiteralObjectReference.CONTROL_PANEL_PREFIX, null,
      keySegments -> keySegments.length == 1, x -> true, Domain.CONTROL_PANEL_REFERENCE, true, () -> Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(Type.getType(ControlPanelReferenceConstants.QNAME))))),
  CONTROL_PANEL_INTERFACE_TYPE_REFERENCE(LiteralObjectReference.CONTROL_PANEL_INTERFACE_TYPE_PREFIX, null,
      keySegments -> keySegments.length == 3, x -> true, Domain.CONTROL_PANEL_REFERENCE, true, () -> Collections.unmodifiableSet(
          new HashSet<>(Arrays.asList(Type.getType(ControlPanelReferenceConstants.QNAME)))));

  private final String prefix;
  private final String propertyKey;
  /**
   * Tests the segment array from parseLiteralObjectReferenceIntoSegments; keyword comparisons
   * inside these matchers ignore case.
   */
  private final Function<String[], Boolean> partsMatch;
  /**
   * Runs only after the stored form is known to start with prefix.
   */
  private final Predicate<String> storedFormMatches;
  private final Domain domain;
  private final boolean isNestedProperty;
  /**
   * The base object type this LiteralObjectReferenceType points to in context of IX
   */
  private final Supplier<Set<Type<?>>> baseObjectTypeForIx;

  /**
   * Represents a reference type for a portable string.
   *
   * Matches its prefix to a stored form,
   * or against a matching property key in its parts.
   *
   * @param storedFormPrefix the prefix of the stored form of this reference type
   * @param propertyKey the property key that its representative portable key will contain
   * @param partsMatchFn additional logic to evaluate parts when attempting to match to a portable string
   * @param storedFormMatchesFn additional logic to evaluate parts when attempting to match to a stored form string
   * @param domain the Domain that this type's IDs belong to
   * @param isNestedProperty indicates if this reference corresponds to a nested design object
   * @param baseObjectType the base type this lor references or type if the lor contained no property key
   */
  LiteralObjectReferenceType(String storedFormPrefix, String propertyKey, Function<String[], Boolean> partsMatchFn, Predicate<String> storedFormMatchesFn,
                             Domain domain, boolean isNestedProperty, Type<?>... baseObjectType) {
    this.prefix = storedFormPrefix;
    this.propertyKey = propertyKey;
    this.partsMatch = partsMatchFn;
    this.storedFormMatches = storedFormMatchesFn;
    this.domain = domain;
    this.isNestedProperty = isNestedProperty;
    // Builds a new unmodifiable set on each get; duplicate base types collapse into one entry.
    this.baseObjectTypeForIx = () -> Collections.unmodifiableSet(new HashSet<>(Arrays.asList(baseObjectType)));
  }

  LiteralObjectReferenceType(String storedFormPrefix, String propertyKey, Function<String[], Boolean> partsMatchFn,
      Predicate<String> storedFormMatchesFn, Domain domain, boolean isNestedProperty, Supplier<Set<Type<?>>> baseObjectTypesForIx) {
    this.prefix = storedFormPrefix;
    this.propertyKey = propertyKey;
    this.partsMatch = partsMatchFn;
    this.storedFormMatches = storedFormMatchesFn;
    this.domain = domain;
    this.isNestedProperty = isNestedProperty;
    this.baseObjectTypeForIx = baseObjectTypesForIx;
  }


  /**
   * Union of every constant's base types, built anew on each call.
   */
  public static Set<Type> getAllLorBaseObjectTypesForIx() {
    return Arrays.stream(LiteralObjectReferenceType.values())
        .map(x -> x.baseObjectTypeForIx)
        .map(Supplier::get)
        .flatMap(Collection::stream)
        .collect(Collectors.toSet());
  }

  /**
   * Assumes storedForm starts with this type's prefix; only the text after it is decoded, and a
   * string shorter than the prefix throws StringIndexOutOfBoundsException. Metadata, properties
   * and search result option types decode with the additional-data flag set.
   */
  public LiteralObjectReferencePropertyEncoder.DecodedObjectProperty getDecodedObjectPropertyFromStoredForm(String storedForm) {
    return LiteralObjectReferencePropertyEncoder.decodeUuid(storedForm.substring(prefix.length()), isRecordFieldAdditionalDataReference());
  }

  /**
   * One decoded property per stored form, in argument order; no arguments give an empty list.
   */
  public List<LiteralObjectReferencePropertyEncoder.DecodedObjectProperty> getDecodedObjectPropertiesFromStoredForms(String ...storedForms) {
    return Arrays.stream(storedForms)
        .map(storedForm -> getDecodedObjectPropertyFromStoredForm(storedForm))
        .collect(Collectors.toList());
  }

  /**
   * Decodes from the original key rather than a stored form. Segments for which getUuidFromSegment
   * returns null are dropped before decoding.
   */
  public LiteralObjectReferencePropertyEncoder.DecodedObjectProperty getDecodedObjectPropertyFromId(Id id) {
    String key = id.getOriginalKey();
    String[] parts = PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments(key, false);
    List<String> urlsFromParts = Arrays.stream(parts).map(PortableLiteralObjectReferenceFactory::getUuidFromSegment)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    // The nested flag is set only for NESTED_RECORD_FIELD_REFERENCE.
    return LiteralObjectReferencePropertyEncoder.decodeUuidList(urlsFromParts, this == NESTED_RECORD_FIELD_REFERENCE,
        isRecordFieldAdditionalDataReference());
  }

  /**
   * Returns the first constant whose prefix starts the stored form and whose predicate accepts it,
   * or null if none does. The startsWith test must stay first because some predicates throw
   * UnsupportedOperationException on strings without a record field prefix.
   */
  public static LiteralObjectReferenceType fromStoredForm(String storedForm) {
    return Arrays.stream(LiteralObjectReferenceType.values())
        .filter(type -> storedForm.startsWith(type.prefix) && type.storedFormMatches.test(storedForm))
        .findFirst()
        .orElse(null);
  }

  /**
   * Given an ID for a LOR Design store entry, will resolve the type of reference it is (if known).
   */
  public static LiteralObjectReferenceType fromId(Id id) {
    String key = id.getOriginalKey();
    String[] parts = PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments(key, false);

    // The property key check is an exact, case-sensitive match on a whole segment, while
    // partsMatch compares its keywords ignoring case. Returns null when no constant fits.
    return Arrays.stream(LiteralObjectReferenceType.values())
        .filter(type -> id.getDomain().equals(type.domain) && //matched by domain (a!recordType or url!portal)
            type.partsMatch.apply(parts) && //and the shape of its parts matches
            (type.propertyKey == null || Arrays.stream(parts).anyMatch(type.propertyKey::equals))) // and the reference type has specified it contains a certain property, that that property exists
        .findFirst().orElse(null);
  }

  /**
   * Metadata, properties and search results types are not field references here, even though they
   * share Type.RECORD_FIELD.
   */
  public boolean isFieldReference() {
    return (this == RECORD_FIELD_REFERENCE ||
        this == RELATED_RECORD_FIELD_REFERENCE ||
        this == NESTED_RECORD_FIELD_REFERENCE );
  }

  public boolean isFieldMetadataReference() {
    return (this == RECORD_FIELD_METADATA_REFERENCE);
  }

  public boolean isFieldPropertiesReference() {
    return (this == RECORD_FIELD_PROPERTIES_REFERENCE);
  }

  public boolean isBaseRecordFieldReference() {
    return (this == RECORD_FIELD_REFERENCE);
  }

  public boolean isRelatedRecordFieldReference() {
    return (this == RELATED_RECORD_FIELD_REFERENCE);
  }

  public boolean isNestedRecordFieldReference() {
    return (this == NESTED_RECORD_FIELD_REFERENCE);
  }

  public boolean isRelationshipReference() {
    return this == RECORD_RELATIONSHIP_REFERENCE;
  }

  public boolean isNestedProperty() {
    return isNestedProperty;
  }

  /**
   * Shape-based check on key segments; the private overload below checks the constant itself.
   */
  public static boolean isRecordFieldAdditionalDataReference(String[] parts) {
    return isRecordFieldMetadataReference(parts) || isRecordFieldPropertiesReference(parts) || isRecordSearchResultOption(parts);
  }

  private boolean isRecordFieldAdditionalDataReference() {
    return this == RECORD_FIELD_METADATA_REFERENCE || this == RECORD_FIELD_PROPERTIES_REFERENCE || this == RECORD_SEARCH_RESULTS_OPTION;
  }

  private static boolean isRecordFieldAdditionalDataReference(String storedForm) {
    return storedForm.contains(LiteralObjectReference.RECORD_FIELD_METADATA_PREFIX) ||
        storedForm.contains(LiteralObjectReference.RECORD_FIELD_PROPERTIES_PREFIX) ||
        storedForm.contains(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX);
  }

  /**
   * Throws UnsupportedOperationException unless the string holds the field or search results
   * prefix. More than two "/"-separated parts means related, e.g. "p/a/b" splits into 3.
   */
  private static boolean isStoredFormRelatedFieldReference(String storedForm) {
    if(!isRecordFieldReference(storedForm)){
      throw new UnsupportedOperationException("This method is not supported for this type of LOR.");
    }

    String[] parts = storedForm.split("/");
    return parts.length > 2;
  }

  /**
   * Also true for search results stored forms, so isStoredFormRelatedFieldReference does not throw
   * on them.
   */
  private static boolean isRecordFieldReference(String storedForm) {
    return storedForm.contains(LiteralObjectReference.RECORD_FIELD_PREFIX)||
        storedForm.contains(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX);
  }

  private static boolean isStoredFormRelatedFieldAdditionalDataReference(String storedForm) {
    if (! isRecordFieldAdditionalDataReference(storedForm)) {
      throw new UnsupportedOperationException("This method is not supported for this type of LOR.");
    }

    String[] parts = storedForm.split("/");
    return parts.length > 3;
  }

  /**
   * A nested reference carries "@" either raw or URL-encoded as "%40".
   */
  private static boolean isStoredFormNestedFieldReference(String storedForm) {
    try {
      return storedForm.contains("@") ||
          storedForm.contains(URLEncoder.encode("@", StandardCharsets.UTF_8.name()));
    } catch (UnsupportedEncodingException uee) {
      // UTF-8 is always supported, so this branch exists only for the checked exception
      // URLEncoder.encode declares.
      return false;
    }
  }

  /**
   * E.g. [recordType, fields, fieldUuid, ui, fieldNameLabel] has length 5 with "ui" at index 3;
   * four segments never match.
   */
  private static boolean isRecordFieldMetadataReference(String[] parts) {
    return parts.length >= 5 && "ui".equalsIgnoreCase(parts[parts.length - 2]);
  }

  private static boolean isRecordFieldPropertiesReference(String[] parts) {
    return parts.length >= 5 && "properties".equalsIgnoreCase(parts[parts.length - 2]);
  }

  /**
   * E.g. [recordType, searchResults, fieldUuid]. An option key has the field UUID second to last,
   * so it matches isRecordSearchResultOption instead.
   */
  private static boolean isRecordSearchResultsField(String[] parts){
    return parts.length >= 3 && "searchResults".equalsIgnoreCase(parts[parts.length - 2]);
  }

  /**
   * E.g. [recordType, searchResults, fieldUuid, optionUuid] has "searchResults" third from last.
   */
  public static boolean isRecordSearchResultOption(String[] parts) {
    return parts.length >= 4 && "searchResults".equalsIgnoreCase(parts[parts.length - 3]);
  }

  /**
   * Suffix test against every RecordSearchResultOption name; decides between
   * RECORD_SEARCH_RESULTS_REFERENCE and RECORD_SEARCH_RESULTS_OPTION.
   */
  private static boolean endsWithRecordSearchOption(String storedForm) {
    return Arrays.stream(RecordSearchResultOption.values()).anyMatch(opt -> storedForm.endsWith(opt.getName()));
  }
}
