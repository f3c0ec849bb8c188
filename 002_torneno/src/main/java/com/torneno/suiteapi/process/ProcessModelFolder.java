package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * A folder of process models.
 */
public class ProcessModelFolder implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The id that stands for each designer's own models folder rather than a stored folder.
   */
  public static final Long MY_MODELS_FOLDER_ID = Long.valueOf(-1L);
}
