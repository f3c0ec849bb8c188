/*
 * Holds only a note's author name, a nullable string with a plain getter and setter.
 */
package com.torneno.suiteapi.process;

import java.io.Serializable;

/**
 * Who wrote a note.
 */
public class NoteMetadata implements Serializable {

  private static final long serialVersionUID = 1L;

  private String author;

  public String getAuthor() { return author; }
  public void setAuthor(String author) { this.author = author; }
}
