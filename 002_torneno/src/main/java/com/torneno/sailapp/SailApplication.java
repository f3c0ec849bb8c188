package com.torneno.sailapp;

/**
 * An application built from interfaces and served by the server.
 */
public class SailApplication {

  /**
   * The kinds of application. Each is opened under a key; the default key opens the application
   * without an object, e.g. the interface designer on a new, not yet saved, interface.
   */
  public enum Type {
    INTERFACE_DESIGNER("new");

    private final String defaultKey;

    Type(String defaultKey) {
      this.defaultKey = defaultKey;
    }

    public String getDefaultKey() {
      return defaultKey;
    }
  }
}
