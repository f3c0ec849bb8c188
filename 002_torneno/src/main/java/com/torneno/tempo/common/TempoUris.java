package com.torneno.tempo.common;

/**
 * The addresses of the web application's resources, relative to its root.
 */
public final class TempoUris {
  private TempoUris() {
  }

  /**
   * The address of the file of a content object, given its opaque id.
   */
  public static String contentFile(String opaqueContentId) {
    return "doc/" + opaqueContentId;
  }
}
