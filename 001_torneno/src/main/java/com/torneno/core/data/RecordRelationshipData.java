/*
 * Holds the resolved description of one record relationship as an immutable value: the identifiers
 * of the relationship and of its base and target record types, its path, validity and error
 * details, cardinality flags and join field identifiers. Instances are made only through the
 * nested Builder, whose setters fill fields that build() copies into the final fields in one step.
 * Callers read it through the SupportsQueryRecordProperty contract. The uuid serves as both
 * identity and storage key, and the name serves as display key. The target type together with the
 * N-to-many flag decides the value type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RecordRelationshipData implements SupportsQueryRecordProperty {

  /**
   * Returned by getQueryInfoPrefix for every instance, so all relationship query info carries this
   * same marker.
   */
  public final static String RELATIONSHIP_QUERY_INFO_PREFIX = "&";

  private final String recordRelationshipUuid;
  private final String relationshipName;
  private final String baseRecordTypeUuid;
  private final String targetRecordTypeUuid;
  private final boolean isValid;
  private final InvalidRecordReferenceMetadata invalidRecordReferenceMetadata;
  /**
   * The path list exactly as handed to the builder; it is null when never set, and it feeds
   * equals, hashCode and getQueryInfo.
   */
  private final List<String> relationshipPath;
  private final boolean hasOneToManyRelationship;
  private final Map<String, String> relationshipUuidsToNames;
  private final String baseRecordTypeName;
  /**
   * Decides whether getType wraps the target proxy type in a list.
   */
  private final boolean isNToMany;
  private final String errorDisplayText;
  private final String relationshipType;
  private final boolean isNonCascading;
  private final String sourceJoinFieldUuid;
  private final String targetJoinFieldUuid;


  /**
   * Copies every builder field as it stands, so fields never set stay null or false; the list and
   * map are kept as the same objects the builder held, not copied.
   */
  private RecordRelationshipData(Builder builder) {
    recordRelationshipUuid = builder.uuid;
    relationshipName = builder.relationshipName;
    baseRecordTypeUuid = builder.baseRecordTypeUuid;
    baseRecordTypeName = builder.baseRecordTypeName;
    targetRecordTypeUuid = builder.targetRecordTypeUuid;
    relationshipPath = builder.relationshipPath;
    hasOneToManyRelationship = builder.hasOneToManyRelationship;
    relationshipUuidsToNames = builder.relationshipUuidsToNames;
    isValid = builder.isValid;
    invalidRecordReferenceMetadata = builder.invalidRecordReferenceMetadata;
    isNToMany = builder.isNToMany;
    errorDisplayText = builder.errorDisplayText;
    relationshipType = builder.relationshipType;
    isNonCascading = builder.isNonCascading;
    sourceJoinFieldUuid = builder.sourceJoinFieldUuid;
    targetJoinFieldUuid = builder.targetJoinFieldUuid;
  }

  /**
   * Both getUuid and getStorageKey return the relationship uuid, while getDisplayKey returns the
   * name.
   */
  @Override
  public String getUuid() {
    return recordRelationshipUuid;
  }

  public String getRelationshipName() {
    return relationshipName;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  @Override
  public Type getType() {
    // For example, target uuid T with isNToMany true gives the list form of T's proxy type, and
    // with false the bare proxy type; the lookup runs on each call and any exception from
    // getProxyType reaches the caller, which is why getKIndices in RecordRelationshipReference
    // catches an IllegalArgumentException from here.
    Type proxyType = RecordProxyDatatypeUtils.getProxyType(targetRecordTypeUuid);
    return isNToMany ? proxyType.listOf() : proxyType;
  }

  @Override
  public String getStorageKey() {
    return recordRelationshipUuid;
  }

  @Override
  public String getDisplayKey() {
    return relationshipName;
  }

  public String getBaseRecordTypeName() {
    return baseRecordTypeName;
  }

  @Override
  public String getBaseRecordTypeUuid() {
    return baseRecordTypeUuid;
  }

  @Override
  public boolean isValid() {
    return isValid;
  }

  public InvalidRecordReferenceMetadata getInvalidRecordReferenceMetadata() {
    return invalidRecordReferenceMetadata;
  }

  @Override
  public boolean hasInsufficientPrivileges() {
    // Null metadata counts as no privilege problem; otherwise the metadata alone decides,
    // independent of isValid.
    return invalidRecordReferenceMetadata != null && invalidRecordReferenceMetadata.hasInsufficientPrivileges();
  }

  public boolean isNToMany() {
    return isNToMany;
  }

  public boolean hasOneToManyRelationship() {
    return hasOneToManyRelationship;
  }

  @Override
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  public Map<String, String> getRelationshipUuidsToNames() {
    return relationshipUuidsToNames;
  }

  @Override
  public String getErrorDisplayText() {
    return errorDisplayText;
  }

  public String getRelationshipType() {
    return relationshipType;
  }

  public boolean getIsNonCascading() {
    return isNonCascading;
  }

  public String getSourceJoinFieldUuid() {
    return sourceJoinFieldUuid;
  }

  public String getTargetJoinFieldUuid() {
    return targetJoinFieldUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RecordRelationshipData that = (RecordRelationshipData) o;
    // hasOneToManyRelationship, the uuid-to-name map, the base record type name, isNonCascading
    // and both join field uuids are not compared, so instances differing only in those are equal.
    return isNToMany == that.isNToMany &&
            Objects.equals(recordRelationshipUuid, that.recordRelationshipUuid) &&
            Objects.equals(relationshipName, that.relationshipName) &&
            Objects.equals(baseRecordTypeUuid, that.baseRecordTypeUuid) &&
            Objects.equals(targetRecordTypeUuid, that.targetRecordTypeUuid) &&
            Objects.equals(relationshipPath, that.relationshipPath) &&
            Objects.equals(isValid, that.isValid) &&
            Objects.equals(errorDisplayText, that.errorDisplayText) &&
            Objects.equals(invalidRecordReferenceMetadata, that.invalidRecordReferenceMetadata) &&
            Objects.equals(relationshipType, that.relationshipType);
  }

  @Override
  public int hashCode() {
    // Hashes a subset of the fields compared in equals, leaving out errorDisplayText, so equal
    // instances still get equal hashes.
    return Objects.hash(
      recordRelationshipUuid,
      relationshipName,
      relationshipPath,
      baseRecordTypeUuid,
      targetRecordTypeUuid,
      isValid,
      invalidRecordReferenceMetadata,
      isNToMany,
      relationshipType
    );
  }

  /**
   * Same as Builder.init(): each call returns a new, empty builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getQueryInfoPrefix() {
    return RELATIONSHIP_QUERY_INFO_PREFIX;
  }

  @Override
  public String getQueryInfo() {
    // Combines the path with this relationship's uuid through the interface's helper; a null path
    // is passed through unchanged.
    return joinRelationshipPathAndPropertyUuid(getRelationshipPath(), getUuid());
  }

  /**
   * Plain mutable holder: each setter overwrites one field and returns the same builder for
   * chaining, and build() can be called again, each time producing a new instance from the current
   * values.
   */
  public final static class Builder {

    private String targetRecordTypeUuid;
    private String baseRecordTypeUuid;
    private String baseRecordTypeName;
    private String uuid;
    private String relationshipName;
    private boolean isValid;
    private InvalidRecordReferenceMetadata invalidRecordReferenceMetadata;
    private boolean isNToMany;
    private List<String> relationshipPath;
    private boolean hasOneToManyRelationship;
    private Map<String, String> relationshipUuidsToNames;
    private String errorDisplayText;
    private String relationshipType;
    private boolean isNonCascading;
    private String sourceJoinFieldUuid;
    private String targetJoinFieldUuid;

    /**
     * Private, so builders come only from builder() or init().
     */
    private Builder() {
    }

    public static Builder init() {
      return new Builder();
    }

    public RecordRelationshipData build() {
      return new RecordRelationshipData(this);
    }

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder relationshipName(String relationshipName) {
      this.relationshipName = relationshipName;
      return this;
    }

    public Builder relationshipPath(List<String> relationshipPath) {
      this.relationshipPath = relationshipPath;
      return this;
    }

    public Builder hasOneToManyRelationship(boolean hasOneToManyRelationship) {
      this.hasOneToManyRelationship = hasOneToManyRelationship;
      return this;
    }

    public Builder relationshipUuidsToNames(Map<String, String> relationshipUuidsToNames) {
      this.relationshipUuidsToNames = relationshipUuidsToNames;
      return this;
    }

    public Builder baseRecordTypeUuid(String recordTypeUuid) {
      this.baseRecordTypeUuid = recordTypeUuid;
      return this;
    }

    public Builder baseRecordTypeName(String recordTypeName) {
      this.baseRecordTypeName = recordTypeName;
      return this;
    }

    public Builder targetRecordTypeUuid(String recordTypeUuid) {
      this.targetRecordTypeUuid = recordTypeUuid;
      return this;
    }

    /**
     * Defaults to false, so a built instance reports invalid unless this was called with true.
     */
    public Builder isValid(boolean isValid) {
      this.isValid = isValid;
      return this;
    }

    public Builder invalidRecordReferenceMetadata(InvalidRecordReferenceMetadata invalidRecordRelationshipMetadata) {
      this.invalidRecordReferenceMetadata = invalidRecordRelationshipMetadata;
      return this;
    }

    public Builder isNToMany(boolean isNToMany) {
      this.isNToMany = isNToMany;
      return this;
    }

    public Builder errorDisplayText(String errorDisplayText) {
      this.errorDisplayText = errorDisplayText;
      return this;
    }

    public Builder relationshipType(String relationshipType) {
      this.relationshipType = relationshipType;
      return this;
    }

    public Builder isNonCascading(boolean isNonCascading) {
      this.isNonCascading = isNonCascading;
      return this;
    }

    public Builder sourceJoinFieldUuid(String sourceJoinFieldUuid) {
      this.sourceJoinFieldUuid = sourceJoinFieldUuid;
      return this;
    }

    public Builder targetJoinFieldUuid(String targetJoinFieldUuid) {
      this.targetJoinFieldUuid = targetJoinFieldUuid;
      return this;
    }

  }

}
