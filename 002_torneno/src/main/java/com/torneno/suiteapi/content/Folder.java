package com.torneno.suiteapi.content;

/**
 * Content that holds other content.
 */
public class Folder extends Content {
  public Folder(Integer type) {
    super(type);
  }
}
