package com.torneno.suiteapi.process;

import com.torneno.core.design.validation.annotation.Validate;

import java.io.Serializable;

/**
 * A note on a node of a process model, with its metadata (who wrote it).
 */
public class Note implements Serializable {

  private static final long serialVersionUID = 1L;

  private NoteMetadata metadata;

  @Validate
  public NoteMetadata getMetadata() { return metadata; }
  public void setMetadata(NoteMetadata metadata) { this.metadata = metadata; }
}
