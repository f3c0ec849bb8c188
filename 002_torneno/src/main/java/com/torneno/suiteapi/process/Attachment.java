package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocalObject;

import java.io.Serializable;

/**
 * A thing attached to a process node: an object of the suite or a named url, and who attached it.
 */
public class Attachment implements Serializable {

  private static final long serialVersionUID = 1L;

  private String attachedBy;
  private LocalObject attachedObject;
  private NamedUrl attachedUrl;

  public String getAttachedBy() { return attachedBy; }
  public void setAttachedBy(String attachedBy) { this.attachedBy = attachedBy; }

  public LocalObject getAttachedObject() { return attachedObject; }
  public void setAttachedObject(LocalObject attachedObject) { this.attachedObject = attachedObject; }

  public NamedUrl getAttachedUrl() { return attachedUrl; }
  public void setAttachedUrl(NamedUrl attachedUrl) { this.attachedUrl = attachedUrl; }

  /**
   * A url with the name it is shown under.
   */
  public static class NamedUrl implements Serializable {

    private static final long serialVersionUID = 1L;
  }
}
