package com.torneno.core.data;

import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.type.Uuid;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

/**
 * Reference to a Site by its uuid. The site's data is loaded on first use; identity is the uuid
 * alone.
 */
public class SiteReference implements Comparable<SiteReference>, Uuid<String>, DeepCloneable, Serializable {
  private static final long serialVersionUID = 1L;

  private final String uuid;
  /**
   * Only the uuid is serialized; the loader and cached data are transient.
   */
  private final transient Function<String, SiteData> siteDataLoader;
  private transient SiteData siteData;

  public SiteReference(String uuid, Function<String, SiteData> siteDataLoader) {
    this.uuid = uuid;
    this.siteDataLoader = siteDataLoader;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public SiteData getSiteData() {
    // A null result is not kept, so the loader is asked again on the next call.
    if (siteData == null) {
      siteData = siteDataLoader.apply(uuid);
    }
    return siteData;
  }

  public String getName() {
    return getSiteData().getName();
  }

  @Override
  public int compareTo(SiteReference o) {
    return uuid.compareTo(o.uuid);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof SiteReference)) {
      return false;
    }
    return Objects.equals(uuid, ((SiteReference) object).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid);
  }

  @Override
  public Object clone() {
    // immutable
    return this;
  }
}
