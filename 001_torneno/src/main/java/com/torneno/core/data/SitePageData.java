/*
 * Holds the read-only description of one site page, produced by the nested Builder. Callers chain
 * setters on a Builder from builder(), and build() copies every Builder field into a new instance
 * whose getters only return those values. The page implements PageData with SiteData as its
 * container, so getPageContainerData and getSiteUrlStub both go through the stored SiteData.
 * Nothing is checked when building. Any field left unset stays null or false, except the validity
 * flag, which stays true unless invalid() was called.
 */
package com.torneno.core.data;

import com.torneno.core.expr.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SitePageData implements PageData<SiteData> {

  private final String pageUuid;
  private final SiteData siteData;
  private final String urlStub;
  private final String groupUrlStub;
  private final boolean isGroup;
  private final boolean areUrlParametersEncrypted;
  private final boolean autoContextUpdateEnabled;
  private final List<ObjectInputData> objectInputData;
  private final String objectType;
  private final String objectUuid;
  private final boolean isValid;
  private final String name;
  private final boolean isStaticDisplayName;
  private final Expression visibilityExpr;

  private SitePageData(final Builder builder) {
    pageUuid = builder.pageUuid;
    siteData = builder.siteData;
    urlStub = builder.urlStub;
    groupUrlStub = builder.groupUrlStub;
    isGroup = builder.isGroup;
    isValid = builder.isValid;
    areUrlParametersEncrypted = builder.areUrlParametersEncrypted;
    autoContextUpdateEnabled = builder.autoContextUpdateEnabled;
    // The list is wrapped as a read-only view, not copied, so later changes to the list given to
    // urlParameters still show through getObjectInputs. If urlParameters was given null,
    // Collections.unmodifiableList throws NullPointerException here and build fails.
    objectInputData = Collections.unmodifiableList(builder.objectInputData);
    objectUuid = builder.objectUuid;
    objectType = builder.objectType;
    name = builder.name;
    isStaticDisplayName = builder.isStaticDisplayName;
    visibilityExpr = builder.visibilityExpr;
  }

  
  /**
   * Each call returns a fresh Builder, so the setter state of one page is not shared with another
   * builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  
  @Override
  public String getPageUuid() {
    return pageUuid;
  }

  
  public SiteData getSiteData() {
    return siteData;
  }

  
  /**
   * Delegates to the stored SiteData, so this throws NullPointerException when the builder never
   * received site(...).
   */
  public String getSiteUrlStub() {
    return getSiteData().getSiteUrlStub();
  }

  
  /**
   * Satisfies the PageData container contract by returning the same SiteData that getSiteData
   * returns.
   */
  @Override
  public SiteData getPageContainerData() {
    return getSiteData();
  }

  
  /**
   * Page url (example: page1)
   */
  @Override
  public String getUrlStub() {
    return urlStub;
  }

  
  @Override
  public String getGroupUrlStub() {
    return groupUrlStub;
  }

  
  @Override
  public boolean isGroup() {
    return isGroup;
  }

  
  @Override
  public boolean isValid() {
    return isValid;
  }

  
  @Override
  public boolean areUrlParametersEncrypted() {
    return this.areUrlParametersEncrypted;
  }

  
  @Override
  public boolean autoContextUpdateEnabled() {
    return autoContextUpdateEnabled;
  }

  
  @Override
  public List<ObjectInputData> getObjectInputs() {
    return objectInputData;
  }

  
  public String getObjectType() {
    return objectType;
  }

  
  public String getObjectUuid() {
    return objectUuid;
  }

  
  public String getName() {
    return name;
  }

  
  public boolean isStaticDisplayName() {
    return isStaticDisplayName;
  }

  
  public Expression getVisibilityExpr() {
    return visibilityExpr;
  }

  /**
   * Mutable, unsynchronized collector whose setters each return this for chaining. It can be
   * reused, but pages built from the same builder share its object-input list.
   */
  public static class Builder {

    private SiteData siteData;
    private String pageUuid;
    private String urlStub;
    private String groupUrlStub;
    private boolean isGroup;
    /**
     * Pages start valid; only invalid() sets this to false, and no setter turns it back on.
     */
    private boolean isValid = true;
    private boolean areUrlParametersEncrypted;
    public boolean autoContextUpdateEnabled;
    /**
     * Defaults to an empty list, so a page built without urlParameters reports no object inputs
     * rather than failing.
     */
    private List<ObjectInputData> objectInputData = new ArrayList<>();
    private String objectUuid;
    private String objectType;
    private String name;
    private boolean isStaticDisplayName;
    private Expression visibilityExpr;


    public SitePageData build() {
      return new SitePageData(this);
    }


    public Builder site(final SiteData siteData) {
      this.siteData = siteData;
      return this;
    }

    
    /**
     * Sets the page UUID that getPageUuid later returns.
     */
    public Builder sitePage(final String pageUuid) {
      this.pageUuid = pageUuid;
      return this;
    }

    
    public Builder urlStub(final String urlStub) {
      this.urlStub = urlStub;
      return this;
    }

    
    public Builder groupUrlStub(final String groupUrlStub) {
      this.groupUrlStub = groupUrlStub;
      return this;
    }

    
    public Builder isGroup(final boolean isGroup) {
      this.isGroup = isGroup;
      return this;
    }

    
    public Builder urlParameters(final List<ObjectInputData> objectInputData) {
      this.objectInputData = objectInputData;
      return this;
    }

    
      public Builder areUrlParametersEncrypted(final boolean areUrlParametersEncrypted) {
        this.areUrlParametersEncrypted = areUrlParametersEncrypted;
        return this;
      }

    
    public Builder invalid() {
      this.isValid = false;
      return this;
    }

    
    public Builder objectUuid(String newObjectUuid) {
      this.objectUuid = newObjectUuid;
      return this;
    }

    
    public Builder objectType(String newObjectType) {
      this.objectType = newObjectType;
      return this;
    }

    
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    
    public Builder isStaticDisplayName(boolean isStaticName) {
      this.isStaticDisplayName = isStaticName;
      return this;
    }

    
    public Builder visibilityExpr(Expression visibilityExpr) {
      this.visibilityExpr = visibilityExpr;
      return this;
    }

    
    public Builder autoContextUpdateEnabled(boolean autoContextUpdateEnabled) {
      this.autoContextUpdateEnabled = autoContextUpdateEnabled;
      return this;
    }
  }

}
