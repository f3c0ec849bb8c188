/*
 * Exposes a release string and its major, minor, micro and qualifier parts.
 */
package com.torneno.core.expr.portable;

public interface AppianVersionConfig {
  public String getRelease();
  public int getReleaseMajor();
  public int getReleaseMinor();
  public int getReleaseMicro();
  public String getReleaseQualifier();
}
