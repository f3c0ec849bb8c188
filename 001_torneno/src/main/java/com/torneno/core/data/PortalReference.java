package com.torneno.core.data;

import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.type.Uuid;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

/**
 * Reference to a Portal by its uuid. The portal's data is loaded on first use; identity is the uuid
 * alone.
 */
public class PortalReference implements Comparable<PortalReference>, Uuid<String>, DeepCloneable, Serializable {
  private static final long serialVersionUID = 1L;

  private final String uuid;
  /**
   * Only the uuid is serialized; the loader and cached data are transient.
   */
  private final transient Function<String, PortalData> portalDataLoader;
  private transient PortalData portalData;

  public PortalReference(String uuid, Function<String, PortalData> portalDataLoader) {
    this.uuid = uuid;
    this.portalDataLoader = portalDataLoader;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public PortalData getPortalData() {
    // A null result is not kept, so the loader is asked again on the next call.
    if (portalData == null) {
      portalData = portalDataLoader.apply(uuid);
    }
    return portalData;
  }

  public String getName() {
    return getPortalData().getName();
  }

  @Override
  public int compareTo(PortalReference o) {
    return uuid.compareTo(o.uuid);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof PortalReference)) {
      return false;
    }
    return Objects.equals(uuid, ((PortalReference) object).uuid);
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
