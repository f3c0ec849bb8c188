/*
 * Holds the descriptive settings of one user filter as an immutable snapshot that UserFilter reads
 * to answer its getters and indexed properties. Instances are made only through the nested
 * Builder: call init, chain any setters, then build. Any field that was never set keeps its Java
 * default, so strings are null, flags false and numbers zero. Nothing is validated, and build may
 * be called more than once, each time copying the builder's current values into a new, independent
 * object.
 */
package com.torneno.core.data;

public final class UserFilterData {
  private final String description;
  private final String sourceRef;
  private final boolean isSortable;
  private final boolean isSearchable;
  private final boolean isFacet;
  /**
   * A byte, so the facet type is limited to -128 through 127; UserFilter widens it to Integer when
   * exposing it.
   */
  private final byte facetType;
  private final boolean isExclusiveFacet;
  private final String facetLabelExpr;
  private final String facetExpr;
  private final int sortOrderIndex;
  private final int facetOrderIndex;
  private final String visibilityExpr;
  private final String defaultOptionExpr;
  private final long id;
  private final String name;
  private final boolean allowMultipleSelections;
  private final String facetData;
  /**
   * Stored separately from UserFilter's own uuid; nothing shown compares the two.
   */
  private final String uuid;
  private final String recordTypeUrlStub;
  /**
   * Not part of UserFilter's property table; it is read only by UserFilter.getRecordTypeName.
   */
  private final String recordTypeName;

  /**
   * Private so that build is the only way in; every field is copied, so later changes to the
   * builder do not reach an object already built.
   */
  private UserFilterData(Builder builder) {
    description = builder.description;
    sourceRef = builder.sourceRef;
    isSortable = builder.isSortable;
    isSearchable = builder.isSearchable;
    isFacet = builder.isFacet;
    facetType = builder.facetType;
    isExclusiveFacet = builder.isExclusiveFacet;
    facetLabelExpr = builder.facetLabelExpr;
    facetExpr = builder.facetExpr;
    sortOrderIndex = builder.sortOrderIndex;
    facetOrderIndex = builder.facetOrderIndex;
    visibilityExpr = builder.visibilityExpr;
    defaultOptionExpr = builder.defaultOptionExpr;
    id = builder.id;
    name = builder.name;
    allowMultipleSelections = builder.allowMultipleSelections;
    facetData = builder.facetData;
    uuid = builder.uuid;
    recordTypeUrlStub = builder.recordTypeUrlStub;
    recordTypeName = builder.recordTypeName;
  }

  public String getDescription() {
    return description;
  }

  public String getSourceRef() {
    return sourceRef;
  }

  public boolean isSortable() {
    return isSortable;
  }

  public boolean isSearchable() {
    return isSearchable;
  }

  public boolean isFacet() {
    return isFacet;
  }

  public byte getFacetType() {
    return facetType;
  }

  public boolean isExclusiveFacet() {
    return isExclusiveFacet;
  }

  public String getFacetLabelExpr() {
    return facetLabelExpr;
  }

  public String getFacetExpr() {
    return facetExpr;
  }

  public int getSortOrderIndex() {
    return sortOrderIndex;
  }

  public int getFacetOrderIndex() {
    return facetOrderIndex;
  }

  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public String getDefaultOptionExpr() {
    return defaultOptionExpr;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isAllowMultipleSelections() {
    return allowMultipleSelections;
  }

  public String getFacetData() {
    return facetData;
  }

  public String getUuid() {
    return uuid;
  }

  public String getRecordTypeUrlStub() {
    return recordTypeUrlStub;
  }

  public String getRecordTypeName() {
    return recordTypeName;
  }

  /**
   * Mutable and unsynchronized; each setter overwrites one field and returns the same builder so
   * calls can be chained.
   */
  public static final class Builder {
    private String description;
    private String sourceRef;
    private boolean isSortable;
    private boolean isSearchable;
    private boolean isFacet;
    private byte facetType;
    private boolean isExclusiveFacet;
    private String facetLabelExpr;
    private String facetExpr;
    private int sortOrderIndex;
    private int facetOrderIndex;
    private String visibilityExpr;
    private String defaultOptionExpr;
    private long id;
    private String name;
    private boolean allowMultipleSelections;
    private String facetData;
    private String uuid;
    private String recordTypeUrlStub;
    private String recordTypeName;

    /**
     * Private so that init is the only way to obtain a builder.
     */
    private Builder() {
    }

    public static Builder init() {
      return new Builder();
    }

    /**
     * Performs no checks, so a builder with nothing set yields an object of nulls, false flags and
     * zeros.
     */
    public UserFilterData build() {
      return new UserFilterData(this);
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder sourceRef(String sourceRef) {
      this.sourceRef = sourceRef;
      return this;
    }

    public Builder isSortable(boolean isSortable) {
      this.isSortable = isSortable;
      return this;
    }

    public Builder isSearchable(boolean isSearchable) {
      this.isSearchable = isSearchable;
      return this;
    }

    public Builder isFacet(boolean isFacet) {
      this.isFacet = isFacet;
      return this;
    }

    public Builder facetType(byte facetType) {
      this.facetType = facetType;
      return this;
    }

    public Builder isExclusiveFacet(boolean isExclusiveFacet) {
      this.isExclusiveFacet = isExclusiveFacet;
      return this;
    }

    public Builder facetLabelExpr(String facetLabelExpr) {
      this.facetLabelExpr = facetLabelExpr;
      return this;
    }

    public Builder facetExpr(String facetExpr) {
      this.facetExpr = facetExpr;
      return this;
    }

    public Builder sortOrderIndex(int sortOrderIndex) {
      this.sortOrderIndex = sortOrderIndex;
      return this;
    }

    public Builder facetOrderIndex(int facetOrderIndex) {
      this.facetOrderIndex = facetOrderIndex;
      return this;
    }

    public Builder visibilityExpr(String visibilityExpr) {
      this.visibilityExpr = visibilityExpr;
      return this;
    }

    public Builder defaultOptionExpr(String defaultOptionExpr) {
      this.defaultOptionExpr = defaultOptionExpr;
      return this;
    }

    public Builder id(long id) {
      this.id = id;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder allowMultipleSelections(boolean allowMultipleSelections) {
      this.allowMultipleSelections = allowMultipleSelections;
      return this;
    }

    public Builder facetData(String facetData) {
      this.facetData = facetData;
      return this;
    }

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder recordTypeUrlStub(String recordTypeUrlStub) {
      this.recordTypeUrlStub = recordTypeUrlStub;
      return this;
    }

    public Builder recordTypeName(String recordTypeName) {
      this.recordTypeName = recordTypeName;
      return this;
    }
  }
}
