/*
 * Describes one record field: its identity, types, names, validity, relationship path and
 * metadata. Instances are made only through the nested builder, which copies each of its values
 * into final fields; lists and maps are kept as the references passed in. getQueryInfo returns the
 * query key set on the builder or, when none was set, derives one from the field uuid. For nested
 * fields the derived key uses the '.' query form, and for related fields it is joined with the
 * relationship path. Static helpers convert identifiers between the '@' stored form and the '.'
 * query form, and build a quoted stored form for a record type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Data describing a record field, including its query info and associated field data.
 */
public final class RecordFieldData implements SupportsQueryRecordProperty {

  /**
   * Separates parent and child in the stored form of a nested field identifier, for example
   * "p1@c1". It is passed to split and replaceAll as a regular expression; '@' has no special
   * regex meaning, so it matches literally.
   */
  public static final String STORED_FORM_NESTED_FIELD_DELIMITER = "@";
  /**
   * In getStoredFormFromQueryInfo this is escaped before use as a regex, because a bare '.'
   * matches any character. In convertToNestedFieldQueryInfo it is only a replacement string, where
   * '.' is literal.
   */
  public static final String QUERY_INFO_NESTED_FIELD_DELIMITER = ".";
  public static final String DISPLAY_NAME_RELATIONSHIP_DELIMITER = ".";

  private final boolean isRecordId;
  private final boolean isRecordTypeSourceSynced;
  private final String recordFieldUuid;
  private final Type type;
  private final Type topType;
  private final int fieldLength;
  private final String fieldName;
  private final String nestedFieldName;
  private final String displayName;
  private final String designerDefinedDisplayName;
  private final String description;
  private final String errorDisplayText;
  private final boolean isValid;
  private final InvalidRecordReferenceMetadata invalidRecordReferenceMetadata;
  /**
   * May be null. getStorageKey returns it unchanged, while getQueryInfo derives a key when it is
   * null.
   */
  private final String queryInfo;
  private final String baseRecordTypeUuid;
  /**
   * Any non-null value, even an empty list, makes isRelatedRecordField true.
   */
  private final List<String> relationshipPath;
  private final Map<String, String> relationshipUuidsToNames;
  private final Map<String, String> relationshipUuidsToRelationshipTypes;
  private final boolean hasOneToManyRelationship;
  private final List<String> oneToManyRelationshipNames;
  private final String baseRecordTypeName;
  private final String targetRecordTypeUuid;
  private final RecordFieldCalculationType fieldCalculationType;
  /**
   * May be null or empty; getRecordFieldMetadataList turns both cases into an empty list.
   */
  private final List<RecordFieldMetadata> fieldMetadataList;
  private final String storedDisplayName;
  private final String fieldPropertiesUuid;
  private final RecordFieldSubtype subType;
  private final boolean isIndexable;

  /**
   * Reached only from RecordFieldDataBuilder.build. No value is checked, and collections are
   * stored as the builder holds them, so later changes to a passed list or map show through this
   * instance.
   */
  private RecordFieldData(RecordFieldDataBuilder builder) {
    this.isRecordId = builder.isRecordId;
    this.isRecordTypeSourceSynced = builder.isRecordTypeSourceSynced;
    this.recordFieldUuid = builder.recordFieldUuid;
    this.type = builder.type;
    this.topType = builder.topType;
    this.fieldName = builder.fieldName;
    this.nestedFieldName = builder.nestedFieldName;
    this.displayName = builder.displayName;
    this.errorDisplayText = builder.errorDisplayText;
    this.isValid = builder.isValid;
    this.invalidRecordReferenceMetadata = builder.invalidRecordReferenceMetadata;
    this.queryInfo = builder.queryInfo;
    this.baseRecordTypeUuid = builder.baseRecordTypeUuid;
    this.relationshipPath = builder.relationshipPath;
    this.relationshipUuidsToNames = builder.relationshipUuidsToNames;
    this.relationshipUuidsToRelationshipTypes = builder.relationshipUuidsToRelationshipTypes;
    this.hasOneToManyRelationship = builder.hasOneToManyRelationship;
    this.oneToManyRelationshipNames = builder.oneToManyRelationshipNames;
    this.baseRecordTypeName = builder.baseRecordTypeName;
    this.targetRecordTypeUuid = builder.targetRecordTypeUuid;
    this.fieldCalculationType = builder.fieldCalculationType;
    this.designerDefinedDisplayName = builder.designerDefinedDisplayName;
    this.description = builder.description;
    this.fieldLength = builder.fieldLength;
    this.fieldMetadataList = builder.fieldMetadataList;
    this.storedDisplayName = builder.storedDisplayName;
    this.fieldPropertiesUuid = builder.fieldPropertiesUuid;
    this.subType = builder.subType;
    this.isIndexable = builder.isIndexable;
  }

  public boolean isRecordId() {
    return isRecordId;
  }

  public boolean isRecordTypeSourceSynced() {
    return isRecordTypeSourceSynced;
  }

  @Override
  public Type getType() {
    return type;
  }

  public Type getTopType() {
    return topType;
  }

  public int getFieldLength() {
    return fieldLength;
  }

  /**
   * The query info exactly as set by the builder; null if none was set.
   */
  @Override
  public String getStorageKey() {
    // Unlike getQueryInfo, nothing is derived here, so this returns null whenever the builder's
    // queryInfo was never set.
    return queryInfo;
  }

  @Override
  public String getDisplayKey() {
    // The display key is the field name, not displayName.
    return fieldName;
  }

  @Override
  public String getUuid() {
    return recordFieldUuid;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getNestedFieldName() {
    return nestedFieldName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDesignerDefinedDisplayName() {
    return designerDefinedDisplayName;
  }

  public String getDescription() {
    return description;
  }

  public RecordFieldSubtype getSubType() {
    return subType;
  }

  public boolean getIsIndexable() {
    return isIndexable;
  }

  @Override
  public String getErrorDisplayText() {
    return errorDisplayText;
  }

  @Override
  public boolean isValid() {
    return isValid;
  }

  public InvalidRecordReferenceMetadata getInvalidRecordFieldMetadata() {
    return invalidRecordReferenceMetadata;
  }

  @Override
  public boolean hasInsufficientPrivileges() {
    // A null metadata object means no privilege problem, so this returns false.
    return invalidRecordReferenceMetadata != null && invalidRecordReferenceMetadata.hasInsufficientPrivileges();
  }

  /**
   * If the query info was set by the builder, that value is used. Otherwise it is derived from the field uuid,
   * in nested or related form where applicable.
   */
  @Override
  public String getQueryInfo() {
    // Derivation applies only when no queryInfo was set. The nested check runs first, so a field
    // that is both nested and related gets the nested form. Example: uuid "a@b", not synced, gives
    // "a.b". A synced field with uuid "a@b" and no relationship path returns "a@b" unchanged. If a
    // nested field has no '@' in its uuid, the uuid comes back unchanged.
    if (queryInfo == null) {
      String result = getUuid();
      if (isNestedRecordField()) {
        // Nested detection can succeed through nestedFieldName alone, but replaceAll is still
        // called on the uuid, so the uuid must be non-null here.
        result = convertToNestedFieldQueryInfo(getUuid());
      } else if (isRelatedRecordField()) {
        result = joinRelationshipPathAndPropertyUuid(getRelationshipPath(), getUuid());
      }
      return result;
    }
    return queryInfo;
  }

  @Override
  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  @Override
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  /**
   * Get each relationship path element and the corresponding name.
   */
  public Map<String, String> getRelationshipUuidsToNames() {
    return relationshipUuidsToNames;
  }

  /**
   * Converts relationshipUuidsToNames stored as Map<String, String> to ImmutableDictionary type.
   *
   * @return immutable dictionary for relationshipUuid to relationshipName
   */
  public ImmutableDictionary convertRelationshipUuidsToNamesToImmutableDictionary() {
    // This method has no null guard, so relationshipUuidsToNames must be non-null. Each name is
    // wrapped as a string Value under its uuid key.
    Map<String, Value> map = new HashMap<>();
    relationshipUuidsToNames.forEach((uuid, label) -> {
      map.put(uuid, Type.STRING.valueOf(label));
    });
    return ImmutableDictionary.of(map);
  }

  /**
   * Converts relationshipUuidsToRelationshipType stored as Map<String, String> to ImmutableDictionary type.
   *
   * @return immutable dictionary for relationshipUuid to relationshipType
   */
  public ImmutableDictionary getImmutableRelationshipUuidsToRelationshipTypes() {
    // A null map gives an empty dictionary. Collectors.toMap cannot see duplicate keys here,
    // because its entries come from a map.
    Map<String, Value> map = relationshipUuidsToRelationshipTypes == null
        ? java.util.Collections.emptyMap()
        : relationshipUuidsToRelationshipTypes.entrySet().stream()
            .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, entry -> Type.STRING.valueOf(entry.getValue())));

    return ImmutableDictionary.of(map);
  }

  public boolean hasOneToManyRelationship() {
    return hasOneToManyRelationship;
  }

  /**
   * Returns the names of all 1-M relationships in this related record field.
   *
   * @return the names of all 1-M relationships
   */
  public List<String> getOneToManyRelationshipNames() {
    return oneToManyRelationshipNames;
  }

  public boolean isNestedRecordField() {
    // Fields from a synced source are never nested. Otherwise a field is nested when
    // nestedFieldName is set or the uuid holds '@'. Example: not synced, nestedFieldName null,
    // uuid "x@y" gives true.
    return !isRecordTypeSourceSynced && (nestedFieldName != null || (recordFieldUuid != null && recordFieldUuid
        .contains(STORED_FORM_NESTED_FIELD_DELIMITER)));
  }

  public boolean isRelatedRecordField() {
    // Only null counts as unrelated; the contents of the path are not inspected.
    return relationshipPath != null;
  }

  public String getBaseRecordTypeName() {
    return baseRecordTypeName;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  public List<RecordFieldMetadata> getRecordFieldMetadataList() {
    // Null and empty both return the shared immutable empty list, so callers must not add to the
    // result.
    return fieldMetadataList != null && !fieldMetadataList.isEmpty() ? fieldMetadataList : Collections.emptyList();
  }

  public String getStoredDisplayName() {
    return storedDisplayName;
  }

  public String getFieldPropertiesUuid() {
    return fieldPropertiesUuid;
  }

  public RecordFieldCalculationType getFieldCalculationType() {
    return fieldCalculationType;
  }

  /**
   * Split nested field identifier into their parent property and child property e.g. <property something>@<property something>
   *
   * @param recordFieldIdentifier nested field identifier that can consist of field name or uuid
   * @return array containing the parent property and child property for a nested field
   */
  public static String[] getRecordFieldPath(String recordFieldIdentifier) {
    // Example: "p1@c1" gives ["p1", "c1"], and an identifier without '@' gives a one-element
    // array. String.split drops trailing empty strings, so "p1@" gives ["p1"]. A null argument
    // throws.
    return recordFieldIdentifier.split(STORED_FORM_NESTED_FIELD_DELIMITER);
  }

  /**
   * Update queryInfo to the nested field query info form by replacing @ with .
   *
   * @param nestedFieldStoredIdentifier nested field queryInfo identifier that can consist of field name or uuid
   * @return query info form of the nested field identifier
   */
  public static String convertToNestedFieldQueryInfo(String nestedFieldStoredIdentifier) {
    // Each '@' is replaced, so "a@b@c" becomes "a.b.c". replaceAll treats only '$' and '\'
    // specially in the replacement, so '.' is written literally.
    return nestedFieldStoredIdentifier.replaceAll(STORED_FORM_NESTED_FIELD_DELIMITER, QUERY_INFO_NESTED_FIELD_DELIMITER);
  }

  /*
   * For synced records, the query info is split on '/' into the relationship path and the field.
   * Otherwise the '.' delimiters of nested fields are converted to '@'.
   */
  public static String getStoredFormFromQueryInfo(String recordTypeUuid, String queryInfo, boolean isSyncedRecord) {
    // Starts as an empty list, so non-synced queries and single-segment synced queries pass an
    // empty path to getStoredForm.
    List<String> relationshipPath = new ArrayList<>();
    String fieldNameOrUuid;
    if (!isSyncedRecord) {
      // Querying nested fields for stored record
      fieldNameOrUuid = queryInfo.replaceAll("\\" + RecordFieldData.QUERY_INFO_NESTED_FIELD_DELIMITER,
          RecordFieldData.STORED_FORM_NESTED_FIELD_DELIMITER);
    } else {
      // The last '/'-separated segment is the field and the earlier segments form the path.
      // Example: "r1/r2/f" gives path [r1, r2] and field "f", while "f" alone gives an empty path.
      // Trailing empty segments are dropped by split, so "r1/" yields field "r1".
      List<String> fieldAndRelationships = Arrays.asList(queryInfo.split("/"));
      fieldNameOrUuid = fieldAndRelationships.get(fieldAndRelationships.size() - 1);
      if (fieldAndRelationships.size() > 1) {
        // subList returns a view backed by the Arrays.asList list, not a separate copy.
        relationshipPath = fieldAndRelationships.subList(0, fieldAndRelationships.size() - 1);
      }
    }
    // The stored form from RecordField is wrapped in double quotes and prefixed with '#'.
    return String.format("#\"%s\"", RecordField.getStoredForm(recordTypeUuid, fieldNameOrUuid, relationshipPath));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    RecordFieldData that = (RecordFieldData) o;
    // Only some fields take part. Instances that differ only in, for example, topType,
    // displayName, description, subType or fieldMetadataList compare equal. isValid is boxed for
    // Objects.equals, which is the same as comparing the booleans directly.
    return isRecordId == that.isRecordId && Objects.equals(recordFieldUuid, that.recordFieldUuid)
        && Objects.equals(type, that.type) && Objects.equals(fieldName, that.fieldName)
        && Objects.equals(queryInfo, that.queryInfo) && Objects.equals(baseRecordTypeUuid, that.baseRecordTypeUuid)
        && Objects.equals(targetRecordTypeUuid, that.targetRecordTypeUuid)
        && Objects.equals(relationshipPath, that.relationshipPath)
        && Objects.equals(nestedFieldName, that.nestedFieldName)
        && Objects.equals(isValid, that.isValid)
        && Objects.equals(invalidRecordReferenceMetadata, that.invalidRecordReferenceMetadata)
        && Objects.equals(relationshipUuidsToNames, that.relationshipUuidsToNames);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal instances get equal hash codes. Fields
    // excluded from equals do not change the hash.
    return Objects.hash(isRecordId, recordFieldUuid, type, fieldName, queryInfo, baseRecordTypeUuid, targetRecordTypeUuid,
        relationshipPath, nestedFieldName, isValid, invalidRecordReferenceMetadata, relationshipUuidsToNames);
  }

  /**
   * Builder for RecordFieldData
   */
  public static final class RecordFieldDataBuilder {

    /**
     * Unset builder fields keep Java defaults: false for booleans, 0 for fieldLength and null for
     * references. A field built without isValid(true) is therefore invalid.
     */
    private boolean isRecordId;
    private boolean isRecordTypeSourceSynced;
    private String recordFieldUuid;
    private Type type;
    private Type topType;
    private int fieldLength;
    private String fieldName;
    private String nestedFieldName;
    private String displayName;
    private String designerDefinedDisplayName;
    private String description;
    private String errorDisplayText;
    private boolean isValid;
    private InvalidRecordReferenceMetadata invalidRecordReferenceMetadata;
    private String queryInfo;
    private String baseRecordTypeUuid;
    private List<String> relationshipPath;
    private Map<String, String> relationshipUuidsToNames;
    private Map<String, String> relationshipUuidsToRelationshipTypes;
    private boolean hasOneToManyRelationship;
    private List<String> oneToManyRelationshipNames;
    private String baseRecordTypeName;
    private String targetRecordTypeUuid;
    private RecordFieldCalculationType fieldCalculationType;
    private List<RecordFieldMetadata> fieldMetadataList;
    private String storedDisplayName;
    private String fieldPropertiesUuid;
    private RecordFieldSubtype subType;
    private boolean isIndexable;

    /**
     * Private, so init() is the only way to get a builder.
     */
    private RecordFieldDataBuilder() {
    }

    public static RecordFieldDataBuilder init() {
      return new RecordFieldDataBuilder();
    }

    /**
     * Can be called more than once. Each resulting instance shares whatever lists and maps the
     * builder holds at that moment.
     */
    public RecordFieldData build() {
      return new RecordFieldData(this);
    }

    public RecordFieldDataBuilder isRecordId(boolean isRecordId) {
      this.isRecordId = isRecordId;
      return this;
    }

    /**
     * Setting true turns off nested detection in isNestedRecordField, whatever the uuid or
     * nestedFieldName.
     */
    public RecordFieldDataBuilder isRecordTypeSourceSynced(boolean isRecordTypeSourceSynced) {
      this.isRecordTypeSourceSynced = isRecordTypeSourceSynced;
      return this;
    }

    public RecordFieldDataBuilder recordFieldUuid(String recordFieldUuid) {
      this.recordFieldUuid = recordFieldUuid;
      return this;
    }

    public RecordFieldDataBuilder type(Type type) {
      this.type = type;
      return this;
    }

    public RecordFieldDataBuilder topType(Type topType) {
      this.topType = topType;
      return this;
    }

    public RecordFieldDataBuilder fieldLength(int fieldLength) {
      this.fieldLength = fieldLength;
      return this;
    }

    public RecordFieldDataBuilder fieldName(String fieldName) {
      this.fieldName = fieldName;
      return this;
    }

    /**
     * A non-null value marks the field as nested unless the record type source is synced.
     */
    public RecordFieldDataBuilder nestedFieldName(String nestedFieldName) {
      this.nestedFieldName = nestedFieldName;
      return this;
    }

    /**
     * A non-null path makes getQueryInfo join it with the uuid when no queryInfo is set and the
     * field is not nested.
     */
    public RecordFieldDataBuilder relationshipPath(List<String> relationshipPath) {
      this.relationshipPath = relationshipPath;
      return this;
    }

    public RecordFieldDataBuilder displayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public RecordFieldDataBuilder designerDefinedDisplayName(String designerDefinedDisplayName) {
      this.designerDefinedDisplayName = designerDefinedDisplayName;
      return this;
    }

    public RecordFieldDataBuilder description(String description) {
      this.description = description;
      return this;
    }

    public RecordFieldDataBuilder errorDisplayText(String errorDisplayText) {
      this.errorDisplayText = errorDisplayText;
      return this;
    }

    public RecordFieldDataBuilder isValid(boolean isValid) {
      this.isValid = isValid;
      return this;
    }

    /**
     * Fills the invalidRecordReferenceMetadata field, which hasInsufficientPrivileges consults.
     */
    public RecordFieldDataBuilder invalidRecordFieldMetadata(InvalidRecordReferenceMetadata invalidRecordReferenceMetadata) {
      this.invalidRecordReferenceMetadata = invalidRecordReferenceMetadata;
      return this;
    }

    /**
     * Left null, convertRelationshipUuidsToNamesToImmutableDictionary cannot be used on the built
     * instance.
     */
    public RecordFieldDataBuilder relationshipUuidsToNames(Map<String, String> relationshipUuidsToNames) {
      this.relationshipUuidsToNames = relationshipUuidsToNames;
      return this;
    }

    public RecordFieldDataBuilder relationshipUuidsToRelationshipTypes(Map<String, String> relationshipUuidsToTypes) {
      this.relationshipUuidsToRelationshipTypes = relationshipUuidsToTypes;
      return this;
    }

    public RecordFieldDataBuilder hasOneToManyRelationship(boolean hasOneToManyReliationship) {
      this.hasOneToManyRelationship = hasOneToManyReliationship;
      return this;
    }

    public RecordFieldDataBuilder oneToManyRelationshipNames(List<String> oneToManyRelationshipNames) {
      this.oneToManyRelationshipNames = oneToManyRelationshipNames;
      return this;
    }

    /**
     * A non-null value turns off derivation in getQueryInfo and is returned as is by
     * getStorageKey.
     */
    public RecordFieldDataBuilder queryInfo(String queryInfo) {
      this.queryInfo = queryInfo;
      return this;
    }

    public RecordFieldDataBuilder baseRecordTypeUuid(String baseRecordTypeUuid) {
      this.baseRecordTypeUuid = baseRecordTypeUuid;
      return this;
    }

    /**
     * Sets baseRecordTypeName, which getBaseRecordTypeName returns.
     */
    public RecordFieldDataBuilder recordTypeName(String recordTypeName) {
      this.baseRecordTypeName = recordTypeName;
      return this;
    }

    public RecordFieldDataBuilder targetRecordTypeUuid(String targetRecordTypeUuid) {
      this.targetRecordTypeUuid = targetRecordTypeUuid;
      return this;
    }

    public RecordFieldDataBuilder fieldCalculationType(RecordFieldCalculationType fieldCalculationType) {
      this.fieldCalculationType = fieldCalculationType;
      return this;
    }

    /**
     * A null or empty list both read back as an empty list through getRecordFieldMetadataList.
     */
    public RecordFieldDataBuilder fieldMetadataList(List<RecordFieldMetadata> fieldMetadataList) {
      this.fieldMetadataList = fieldMetadataList;
      return this;
    }

    public RecordFieldDataBuilder storedDisplayName(String storedDisplayName) {
      this.storedDisplayName = storedDisplayName;
      return this;
    }

    public RecordFieldDataBuilder fieldPropertiesUuid(String fieldPropertiesUuid) {
      this.fieldPropertiesUuid = fieldPropertiesUuid;
      return this;
    }

    public RecordFieldDataBuilder subType(RecordFieldSubtype subType) {
      this.subType = subType;
      return this;
    }

    public RecordFieldDataBuilder isIndexable(boolean isIndexable) {
      this.isIndexable = isIndexable;
      return this;
    }
  }
}
