/*
 * Immutable display name made of a base name and an optional version, joined with "_" when the
 * version is present; equality and hashing use only the joined string.
 */
package com.torneno.core.expr.evolution;

import java.util.Objects;

public final class DisplayName {
  private final String baseName;
  private final String version;
  private final String asString;

  public DisplayName(String baseName) {
    this.baseName = baseName;
    version = null;
    asString = baseName;
  }

  public DisplayName(String baseName, String version) {
    this.baseName = baseName;
    this.version = version;
    // For example, base "total" and version "2" give "total_2".
    this.asString = baseName + "_" + version;
  }

  public String getBaseName() {
    return baseName;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return asString;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DisplayName that = (DisplayName) o;
    // Because only the joined string is compared, new DisplayName("total_2") equals new
    // DisplayName("total", "2").
    return asString.equals(that.asString);
  }

  @Override
  public int hashCode() {
    return Objects.hash(asString);
  }

  public boolean hasVersion() {
    return version != null;
  }
}
