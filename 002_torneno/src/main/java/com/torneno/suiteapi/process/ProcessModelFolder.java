package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * A folder of process models.
 */
public class ProcessModelFolder implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long id;
  private String name;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  /**
   * The id that stands for each designer's own models folder rather than a stored folder.
   */
  public static final Long MY_MODELS_FOLDER_ID = Long.valueOf(-1L);
}
