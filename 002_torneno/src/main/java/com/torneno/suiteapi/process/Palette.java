/*
 * Holds a palette's id, name and items. getItems never returns null, because the field starts
 * empty and the setter stores an empty array in place of null.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * A named group of activity classes offered to process designers.
 */
public class Palette implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;
  private PaletteItem[] items = new PaletteItem[0];

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public PaletteItem[] getItems() { return items; }
  /**
   * A non-null array is kept as given, not copied.
   */
  public void setItems(PaletteItem[] items) { this.items = items == null ? new PaletteItem[0] : items; }
}
