package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * An entry of a designer palette: the display name of an activity class, found by the local id of
 * its schema.
 */
public class PaletteItem implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String acSchemaLocalId;

  public PaletteItem() {
  }

  public PaletteItem(String name, String acSchemaLocalId) {
    this.name = name;
    this.acSchemaLocalId = acSchemaLocalId;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getAcSchemaLocalId() { return acSchemaLocalId; }
  public void setAcSchemaLocalId(String acSchemaLocalId) { this.acSchemaLocalId = acSchemaLocalId; }
}
