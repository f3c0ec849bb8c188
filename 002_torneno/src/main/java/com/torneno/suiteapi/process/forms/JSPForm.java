package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * A form shown by a JSP page at its path.
 */
public class JSPForm implements Serializable {

  private static final long serialVersionUID = 1L;

  private String path;

  public String getPath() { return path; }
  public void setPath(String path) { this.path = path; }
}
