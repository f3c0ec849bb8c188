/*
 * Lightweight handle to a control panel identified by uuid. The panel data is fetched from the
 * supplier on the first getName call and cached; equality, hashing and ordering use the uuid
 * alone.
 */
package com.torneno.core.data;

import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.type.Uuid;

import java.io.Serializable;
import java.util.Objects;

public class ControlPanelReference implements Comparable<ControlPanelReference>, Uuid<String>, DeepCloneable, Serializable {
  private static final long serialVersionUID = 1L;

  private final String uuid;
  /**
   * Both the supplier and the cache are transient, so only the uuid is serialized.
   */
  private final transient ControlPanelDataSupplier dataSupplier;
  private transient ControlPanelData controlPanelData;

  public ControlPanelReference(String uuid, ControlPanelDataSupplier dataSupplier) {
    this.uuid = uuid;
    this.dataSupplier = dataSupplier;
  }

  private ControlPanelData getControlPanelData() {
    // A null result from the supplier is not cached, so the next call asks the supplier again.
    if (controlPanelData == null) {
      controlPanelData = dataSupplier.getControlPanelData(uuid);
    }

    return controlPanelData;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return getControlPanelData().name();
  }

  @Override
  public int compareTo(ControlPanelReference o) {
    // Natural string order of the uuids.
    return uuid.compareTo(o.uuid);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof ControlPanelReference)) {
      return false;
    }
    return Objects.equals(uuid, ((ControlPanelReference) object).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid);
  }

  /**
   * Returns the same instance because the only identifying state is the final uuid.
   */
  @Override
  public Object clone() {
    // value type: no need to clone
    return this;
  }
}
