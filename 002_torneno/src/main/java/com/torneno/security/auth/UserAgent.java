package com.torneno.security.auth;

/**
 * The client software a request comes from.
 */
public final class UserAgent {

  /**
   * The kinds of client: a web browser or one of the mobile applications.
   */
  public enum Client {
    WEB,
    IOS,
    ANDROID
  }

  private UserAgent() {
  }
}
