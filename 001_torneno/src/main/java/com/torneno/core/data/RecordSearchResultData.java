/*
 * Holds the resolved details of one search result: field and base record type names, relationship
 * uuid-to-name map, query info, validity, error text and invalid-reference metadata.
 * RecordSearchResult loads it through its supplier and reads names, query info, validity and
 * metadata from it. Instances are made only through RecordSearchResultDataBuilder: init() creates
 * a builder, the chained setters fill it, and build() copies its current fields into a new object,
 * storing the list and map by reference.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable data class representing the relevant record search result data, built with a {@link RecordSearchResultDataBuilder}.
 */
public final class RecordSearchResultData {
  private final String searchResultOption;
  private final String recordFieldUuid;
  private final String baseRecordTypeUuid;
  private final String recordFieldName;
  private final String baseRecordTypeName;
  private final List<String> relationshipPath;
  private final Map<String, String> relationshipUuidsToNames;
  private final String queryInfo;
  private final boolean isValid; // whether this search result is valid
  private final String errorDisplayText; // if present, this is the text that should be displayed for why this search result is invalid
  private final InvalidRecordReferenceMetadata invalidRecordReferenceMetadata;

  /**
   * Copies every builder field as it stands; the relationship path list and the name map stay
   * shared with the builder and with whoever supplied them.
   */
  public RecordSearchResultData(RecordSearchResultDataBuilder builder) {
    this.searchResultOption = builder.searchResultOption;
    this.recordFieldUuid = builder.recordFieldUuid;
    this.baseRecordTypeUuid = builder.baseRecordTypeUuid;
    this.recordFieldName = builder.recordFieldName;
    this.baseRecordTypeName = builder.baseRecordTypeName;
    this.relationshipPath = builder.relationshipPath;
    this.relationshipUuidsToNames = builder.relationshipUuidsToNames;
    this.queryInfo = builder.queryInfo;
    this.isValid = builder.isValid;
    this.errorDisplayText = builder.errorDisplayText;
    this.invalidRecordReferenceMetadata = builder.invalidRecordReferenceMetadata;
  }

  public Type getType() {
    return Type.RECORD_SEARCH_RESULT;
  }

  /**
   * The storage key is the query info, not an encoding of the identity values as in
   * RecordSearchResult.getStorageKey.
   */
  public String getStorageKey() {
    return queryInfo;
  }

  public String getUuid() {
    return recordFieldUuid;
  }

  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  public String getRecordFieldName() {
    return recordFieldName;
  }

  public String getBaseRecordTypeName() {
    return baseRecordTypeName;
  }

  public Map<String, String> getRelationshipUuidsToNames() {
    return relationshipUuidsToNames;
  }

  public String getQueryInfo() {
    return queryInfo;
  }

  public boolean isValid() {
    return isValid;
  }

  public String getErrorDisplayText() {
    return errorDisplayText;
  }

  public InvalidRecordReferenceMetadata getInvalidRecordReferenceMetadata() {
    return invalidRecordReferenceMetadata;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RecordSearchResultData that = (RecordSearchResultData) o;
    // Compares the four identity values plus error text and invalid-reference metadata, all
    // null-safe. Names, the name map, query info and isValid are ignored, so two objects that
    // differ only in validity are equal.
    return Objects.equals(baseRecordTypeUuid, that.baseRecordTypeUuid) && Objects.equals(
      recordFieldUuid,
      that.recordFieldUuid) && Objects.equals(
      searchResultOption,
      that.searchResultOption) && Objects.equals(relationshipPath,
      that.relationshipPath) && Objects.equals(
      errorDisplayText,
      that.errorDisplayText) && Objects.equals(invalidRecordReferenceMetadata, that.invalidRecordReferenceMetadata);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects get equal hashes.
    return Objects.hash(searchResultOption, recordFieldUuid, baseRecordTypeUuid, relationshipPath, errorDisplayText, invalidRecordReferenceMetadata);
  }

  public static final class RecordSearchResultDataBuilder {
    private String searchResultOption;
    private String recordFieldUuid;
    private String baseRecordTypeUuid;
    private String recordFieldName;
    private String baseRecordTypeName;
    private List<String> relationshipPath;
    private Map<String, String> relationshipUuidsToNames;
    private String queryInfo;
    /**
     * Stays false unless isValid(true) is called, so a builder that never sets it builds an
     * invalid result.
     */
    private boolean isValid;
    private String errorDisplayText;
    private InvalidRecordReferenceMetadata invalidRecordReferenceMetadata;

    /**
     * Private, so init() is the only way to get a builder.
     */
    private RecordSearchResultDataBuilder() {
    }

    public static RecordSearchResultDataBuilder init() {
      return new RecordSearchResultDataBuilder();
    }

    /**
     * May be called more than once; each call takes a new snapshot of the current fields, and
     * later setter calls do not change objects already built.
     */
    public RecordSearchResultData build() {
      return new RecordSearchResultData(this);
    }

    public RecordSearchResultDataBuilder searchResultOption(String searchResultOption) {
      this.searchResultOption = searchResultOption;
      return this;
    }

    public RecordSearchResultDataBuilder recordFieldUuid(String recordFieldUuid) {
      this.recordFieldUuid = recordFieldUuid;
      return this;
    }

    public RecordSearchResultDataBuilder baseRecordTypeUuid(String baseRecordTypeUuid) {
      this.baseRecordTypeUuid = baseRecordTypeUuid;
      return this;
    }

    public RecordSearchResultDataBuilder recordFieldName(String recordFieldName) {
      this.recordFieldName = recordFieldName;
      return this;
    }

    public RecordSearchResultDataBuilder baseRecordTypeName(String baseRecordTypeName) {
      this.baseRecordTypeName = baseRecordTypeName;
      return this;
    }

    public RecordSearchResultDataBuilder relationshipPath(List<String> relationshipPath) {
      this.relationshipPath = relationshipPath;
      return this;
    }

    public RecordSearchResultDataBuilder relationshipUuidsToNames(Map<String, String> relationshipUuidsToNames) {
      this.relationshipUuidsToNames = relationshipUuidsToNames;
      return this;
    }

    public RecordSearchResultDataBuilder queryInfo(String queryInfo) {
      this.queryInfo = queryInfo;
      return this;
    }

    public RecordSearchResultDataBuilder isValid(boolean isValid) {
      this.isValid = isValid;
      return this;
    }

    public RecordSearchResultDataBuilder errorDisplayText(String errorDisplayText) {
      this.errorDisplayText = errorDisplayText;
      return this;
    }

    public RecordSearchResultDataBuilder invalidRecordReferenceMetadata(InvalidRecordReferenceMetadata invalidRecordReferenceMetadata) {
      this.invalidRecordReferenceMetadata = invalidRecordReferenceMetadata;
      return this;
    }
  }
}
