/*
 * Points at one site page by its site and page UUIDs and loads the page's SitePageData on demand
 * through a PortableSiteDataSupplier. Two separate caches hold the normal result and the result
 * loaded inside the runAsAdmin wrapper. The URL and name getters all read through the normal
 * cache. Equality, ordering, hashing and asParameter depend only on the two UUIDs, so references
 * compare equal whether or not anything was loaded.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.reference.PortableSiteDataSupplier;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.type.Uuid;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reference to a Site page using the page UUID
 *
 * Example portable expression: 
 * [!site.page('ui66774cd537-fa1f-59f6-8e28-41ed49bc68fi','xf5070e95b7-fd17-50a5-bd4a-abffe18f2ccd')]
 *
 */
public class SitePageReference implements Comparable<SitePageReference>, Uuid<String>, DeepCloneable, Serializable  {

  private static final long serialVersionUID = 1L;

  private final transient PortableSiteDataSupplier dataSupplier;
  private final String siteUuid;
  private final String sitePageUuid;
  /**
   * Receives the loading call as a supplier and returns its result, so the caller controls the
   * context in which the admin load runs.
   */
  private final transient Function<Supplier<SitePageData>, SitePageData> runAsAdmin;

  /**
   * Lazily filled caches; being transient, they are not written when the reference is serialized.
   */
  private transient SitePageData sitePageData;
  private transient SitePageData adminSitePageData;

  public SitePageReference(PortableSiteDataSupplier dataSupplier,
                           String siteUuid,
                           String sitePageUuid,
                           Function<Supplier<SitePageData>, SitePageData> runAsAdmin) {
    this.dataSupplier = dataSupplier;
    this.siteUuid = siteUuid;
    this.sitePageUuid = sitePageUuid;
    this.runAsAdmin = runAsAdmin;
  }

  @Override
  public String getUuid() {
    return sitePageUuid;
  }

  public String getSiteUuid() {
    return siteUuid;
  }

  public String getUrlStub() {
    return getSitePageData().getUrlStub();
  }

  
  public String getSiteName() {
    return getSitePageData().getSiteData().getName();
  }

  
  public String getSiteUrlStub() {
    return getSitePageData().getSiteUrlStub();
  }

  
  public String getGroupUrlStub() {
    return getSitePageData().getGroupUrlStub();
  }

  
  public SitePageData getSitePageData() {
    // A null result is not remembered, so a supplier that returns null is asked again on every
    // call.
    if (sitePageData == null) {
      this.sitePageData = dataSupplier.getSitePageData(siteUuid, sitePageUuid);
    }
    return sitePageData;
  }

  /**
   * Gets SitePageData for the page, loaded through the admin runner and cached.
   */
  public SitePageData getSitePageDataAsAdmin() {
    if (adminSitePageData == null) {
      this.adminSitePageData = runAsAdmin.apply(() -> dataSupplier.getSitePageData(siteUuid, sitePageUuid));
    }
    return adminSitePageData;
  }

  public String asParameter() {
    return LiteralObjectReferencePropertyEncoder.encodeUuid(siteUuid, sitePageUuid);
  }

  @Override
  public int compareTo(final SitePageReference object) {
    // Ordering uses the page UUID, then the site UUID, consistent with equals and hashCode.
    int result = sitePageUuid.compareTo(object.sitePageUuid);
    return result != 0 ? result : siteUuid.compareTo(object.siteUuid);
  }

  @Override
  public boolean equals(final Object object) {
    // The exact-class check makes a subclass instance unequal to a plain SitePageReference even
    // when both UUIDs match.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    if (object == this) {
      return true;
    }

    final SitePageReference that = (SitePageReference) object;
    return this.siteUuid.equals(that.siteUuid)
        && this.sitePageUuid.equals(that.sitePageUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(siteUuid, sitePageUuid);
  }

  /**
   * Returns the same instance, since both UUID fields are final and the caches only memoize loaded
   * data.
   */
  @Override
  public Object clone() {
    // immutable
    return this;
  }

}
