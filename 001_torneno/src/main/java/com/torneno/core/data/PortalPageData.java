/*
 * Immutable description of one portal page or page group: its uuid, name, URL stubs, object
 * inputs, encryption and auto context update flags, plus the PortalData of its portal. Values are
 * assembled in Builder and copied once in the private constructor. getPageContainerData returns
 * the same PortalData as getPortalData, which is how PageData callers reach the portal.
 */
package com.torneno.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes information about a page in a portal, and the portal it belongs to.
 *
 */
public final class PortalPageData implements PageData<PortalData> {
  private final String pageUuid;
  private final String name;
  private final PortalData portalData;
  private final boolean isValid;
  private final String urlStub;
  private final String groupUrlStub;
  private final boolean isGroup;
  private final List<ObjectInputData> objectInputs;
  private final boolean areUrlParametersEncrypted;
  private final boolean autoContextUpdateEnabled;

  private PortalPageData(Builder builder) {
    this.pageUuid = builder.pageUuid;
    this.name = builder.name;
    this.portalData = builder.portalData;
    this.isValid = builder.isValid;
    this.urlStub = builder.urlStub;
    this.groupUrlStub = builder.groupUrlStub;
    this.isGroup = builder.isGroup;
    // The list is wrapped, not copied: a caller still holding the list passed to objectRuleInputs
    // can change what getObjectInputs shows, and a null list makes build throw
    // NullPointerException.
    this.objectInputs = Collections.unmodifiableList(builder.objectRuleInputs);
    this.areUrlParametersEncrypted = builder.areUrlParametersEncrypted;
    this.autoContextUpdateEnabled = builder.autoContextUpdateEnabled;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getPageUuid() {
    return pageUuid;
  }

  public String getName() {
    return name;
  }

  public String getUrlStub() {
    return urlStub;
  }

  public String getGroupUrlStub() {
    return groupUrlStub;
  }

  public boolean isGroup() {
    return isGroup;
  }

  @Override
  public List<ObjectInputData> getObjectInputs() {
    return objectInputs;
  }

  @Override
  public boolean areUrlParametersEncrypted() {
    return areUrlParametersEncrypted;
  }

  @Override
  public boolean autoContextUpdateEnabled() {
    return autoContextUpdateEnabled;
  }

  public PortalData getPortalData() {
    return portalData;
  }

  @Override
  public PortalData getPageContainerData() {
    return getPortalData();
  }

  public boolean isValid() {
    return isValid;
  }

  public static final class Builder {
    /**
     * Unlike the other builder fields, pageUuid is public and can be set directly as well as
     * through pageUuid().
     */
    public String pageUuid;
    private boolean isValid = true;
    private PortalData portalData;
    /**
     * Strings default to empty rather than null, so a page built without stubs still returns
     * non-null stubs.
     */
    private String name = "";
    private String urlStub = "";
    private String groupUrlStub = "";
    private boolean isGroup = false;
    /**
     * Each builder gets a fresh empty list, so a page with no object inputs returns an empty list.
     */
    private List<ObjectInputData> objectRuleInputs = new ArrayList<>();
    /**
     * URL parameter encryption is on by default; auto context update defaults to false and
     * portalData to null.
     */
    private boolean areUrlParametersEncrypted = true;
    private boolean autoContextUpdateEnabled;

    public PortalPageData build() {
      return new PortalPageData(this);
    }

    public Builder pageUuid(String pageUuid) {
      this.pageUuid = pageUuid;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder portalData(PortalData portalData) {
      this.portalData = portalData;
      return this;
    }

    public Builder urlStub(String urlStub) {
      this.urlStub = urlStub;
      return this;
    }

    public Builder groupUrlStub(String groupUrlStub) {
      this.groupUrlStub = groupUrlStub;
      return this;
    }

    public Builder isGroup(boolean isGroup) {
      this.isGroup = isGroup;
      return this;
    }

    public Builder objectRuleInputs(List<ObjectInputData> objectRuleInputs) {
      this.objectRuleInputs = objectRuleInputs;
      return this;
    }

    public Builder areUrlParametersEncrypted(boolean areUrlParametersEncrypted) {
      this.areUrlParametersEncrypted = areUrlParametersEncrypted;
      return this;
    }

    public Builder autoContextUpdateEnabled(boolean autoContextUpdateEnabled) {
      this.autoContextUpdateEnabled = autoContextUpdateEnabled;
      return this;
    }

    public Builder invalid() {
      this.isValid = false;
      return this;
    }
  }
}
